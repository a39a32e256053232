package com.landarix.mprinter.utils;

import org.apache.poi.hwpf.HWPFDocument;
import org.apache.poi.hwpf.converter.PicturesManager;
import org.apache.poi.hwpf.converter.WordToHtmlConverter;
import org.apache.poi.hwpf.usermodel.PictureType;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.w3c.dom.Document;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import fr.opensagres.poi.xwpf.converter.core.BasicURIResolver;
import fr.opensagres.poi.xwpf.converter.core.FileImageExtractor;
import fr.opensagres.poi.xwpf.converter.xhtml.XHTMLConverter;
import fr.opensagres.poi.xwpf.converter.xhtml.XHTMLOptions;

/**
 * Word documents to HTML pages that a WebView can show: .docx through POI's XWPF model and the
 * xdocreport XHTML converter, .doc through POI's HWPF WordToHtmlConverter. The page is written to
 * {@code outDir/<document name>.html}; its pictures go to {@code outDir/<document name>_images/}
 * and the page links them by relative path.
 */
public class WordUtil {

    /**
     * Converts {@code fileName} (.doc or .docx) and returns the path of the HTML file written.
     *
     * @throws IOException when the file can't be read or isn't a Word document of either kind
     */
    public static String convert2Html(String fileName, String outDir) throws Exception {
        File source = new File(fileName);
        String name = source.getName();
        int dot = name.lastIndexOf('.');
        String baseName = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot + 1).toLowerCase() : "";

        File dir = new File(outDir);
        if (!dir.exists() && !dir.mkdirs()) {
            throw new IOException("Cannot create " + outDir);
        }
        final String imagesName = baseName + "_images";
        final File imagesDir = new File(dir, imagesName);
        File htmlFile = new File(dir, baseName + ".html");

        if ("docx".equals(extension)) {
            docxToHtml(source, htmlFile, imagesDir, imagesName);
        } else if ("doc".equals(extension)) {
            docToHtml(source, htmlFile, imagesDir, imagesName);
        } else {
            throw new IOException("Not a Word document: " + fileName);
        }
        return htmlFile.getAbsolutePath();
    }

    private static void docxToHtml(File source, File htmlFile, File imagesDir, String imagesName) throws Exception {
        InputStream in = new FileInputStream(source);
        OutputStream out = null;
        try {
            XWPFDocument document = new XWPFDocument(in);
            XHTMLOptions options = XHTMLOptions.create();
            // Pictures are written under imagesDir and referenced from the page as imagesName/...
            options.setExtractor(new FileImageExtractor(imagesDir));
            options.URIResolver(new BasicURIResolver(imagesName));
            out = new FileOutputStream(htmlFile);
            XHTMLConverter.getInstance().convert(document, out, options);
        } finally {
            in.close();
            if (out != null) {
                out.close();
            }
        }
    }

    private static void docToHtml(File source, File htmlFile, final File imagesDir, final String imagesName) throws Exception {
        InputStream in = new FileInputStream(source);
        try {
            HWPFDocument wordDocument = new HWPFDocument(in);
            WordToHtmlConverter converter = new WordToHtmlConverter(
                    DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument());
            converter.setPicturesManager(new PicturesManager() {
                @Override
                public String savePicture(byte[] content, PictureType pictureType, String suggestedName,
                                          float widthInches, float heightInches) {
                    try {
                        new FileImageExtractor(imagesDir).extract(suggestedName, content);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    return imagesName + "/" + suggestedName;
                }
            });
            converter.processDocument(wordDocument);
            Document htmlDocument = converter.getDocument();

            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.ENCODING, "utf-8");
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.setOutputProperty(OutputKeys.METHOD, "html");
            OutputStream out = new FileOutputStream(htmlFile);
            try {
                transformer.transform(new DOMSource(htmlDocument), new StreamResult(out));
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }
}
