// Stand-in for com.ai.exif.ExifInterfaceEx (not served here): reads the EXIF of one JPEG and writes
// another JPEG carrying it, handing on to commons-imaging.
package com.ai.exif;

import org.apache.commons.imaging.Imaging;
import org.apache.commons.imaging.formats.jpeg.JpegImageMetadata;
import org.apache.commons.imaging.formats.jpeg.exif.ExifRewriter;
import org.apache.commons.imaging.formats.tiff.write.TiffOutputSet;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class ExifInterfaceEx {
    private TiffOutputSet outputSet;

    public void readExif(String jpegPath) throws IOException {
        JpegImageMetadata metadata = (JpegImageMetadata) Imaging.getMetadata(new File(jpegPath));
        outputSet = metadata.getExif().getOutputSet();
    }

    public void writeExif(String jpegIn, String jpegOut) throws IOException {
        try (OutputStream out = new FileOutputStream(jpegOut)) {
            new ExifRewriter().updateExifMetadataLossless(new File(jpegIn), out, outputSet);
        }
    }
}
