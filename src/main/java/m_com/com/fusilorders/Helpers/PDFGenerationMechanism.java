/*
 * Writes a one-page A4 payment receipt PDF for a sale order using iText. GenerateMyPdf stores the
 * order in a field and creates the output folder under external storage. It then opens a PdfWriter
 * on a file named after the voucher number, calls addMetaData and then addTitlePage, and closes
 * the document. addTitlePage takes all its values from the stored order: company name and two
 * address lines, date, voucher number, customer and mobile, a three-column table with one row for
 * remarks and amount, and a right-aligned total. addTitlePage depends on the field that
 * GenerateMyPdf sets, so it must not be called on its own first.
 */
package m_com.com.fusilorders.Helpers;

import android.os.Environment;

import com.itextpdf.text.Chunk;
import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.text.DecimalFormat;

import m_com.com.fusilorders.Model.SaleOrderData;

public class PDFGenerationMechanism {
    /**
     * Set by GenerateMyPdf and read by addTitlePage; holds the order currently being rendered.
     */
    SaleOrderData _headerData;
    /**
     * Formats the total to two decimals, so 1250.5 becomes "1250.50". It uses the default locale's
     * symbols.
     */
    private DecimalFormat dForm = new DecimalFormat("0.00");
    /**
     * Generating a PDF receipt for the given sale order
     */
    public void GenerateMyPdf(SaleOrderData headerData) {
        _headerData = headerData;
        // The file name is the voucher number plus ".pdf", so a second receipt with the same
        // number overwrites the first.
        String FILE = Environment.getExternalStorageDirectory().toString()+ "/FUSILAPPS/SO/"+_headerData.VSNo+".pdf";
        Document document =new Document(PageSize.A4);
        String root = Environment.getExternalStorageDirectory().toString();
        File myDir = new File(root + "/FUSILAPPS/SO");
        // mkdirs creates any missing parent folders and does nothing when they already exist. It
        // must run before the FileOutputStream is opened, or that throws FileNotFoundException.
        myDir.mkdirs();
        try
        {
            // The writer must be bound before open(), so that content added afterwards streams
            // into this file.
            PdfWriter.getInstance(document, new FileOutputStream(FILE));
            document.open();
            addMetaData(document);
            addTitlePage(document);
        }
        catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        catch (DocumentException e) {
            e.printStackTrace();
        }
        // Closing writes the final PDF structure and flushes the stream; without it the file is
        // incomplete.
        document.close();
    }

    // Metadata method
    public void addMetaData(Document document) {
        document.addTitle("OrdersInvoice");
        document.addSubject("");
        document.addKeywords("");
        // Set the author of this document
        document.addAuthor("TAG");
        // Set the creator of this document
        document.addCreator("TAG");
    }

    // Creating main content for our pdf
    public void addTitlePage(Document document) throws DocumentException {
        Font catFont = new Font(Font.FontFamily.TIMES_ROMAN, 16, Font.BOLD);
        Font titleFont = new Font(Font.FontFamily.TIMES_ROMAN, 20, Font.BOLD);
        Font subtitleFont = new Font(Font.FontFamily.TIMES_ROMAN, 14, Font.BOLD);
        Font smallBold = new Font(Font.FontFamily.TIMES_ROMAN, 10, Font.BOLD);
        Font normal = new Font(Font.FontFamily.TIMES_ROMAN, 10, Font.NORMAL);
        Font headerFooter = new Font(Font.FontFamily.TIMES_ROMAN, 11, Font.NORMAL);
        //for Company Header
        Paragraph header1 = new Paragraph();
        header1.setFont(titleFont);
        // Values are joined by string concatenation, so a null field prints as the text "null".
        header1.add(_headerData.CompanyName + "\n");
        header1.setAlignment(Element.ALIGN_CENTER);
        document.add(header1);
        //for Company First line address
        Paragraph header2 = new Paragraph();
        header2.setFont(subtitleFont);
        header2.add(_headerData.Address1 + "\n");
        header2.setAlignment(Element.ALIGN_CENTER);
        document.add(header2);
        //for Company Second line address
        Paragraph header3 = new Paragraph();
        header3.setFont(subtitleFont);
        header3.add(_headerData.Address2 + "\n\n");
        header3.setAlignment(Element.ALIGN_CENTER);
        document.add(header3);
        //For receipt title
        Paragraph header4 = new Paragraph();
        header4.setFont(catFont);
        header4.add("PAYMENT RECEIPT\n");
        header4.add("\n");
        header4.setAlignment(Element.ALIGN_CENTER);
        document.add(header4);
        //For billing details
        Paragraph header5 = new Paragraph();
        header5.setFont(normal);
        // Labels are bold chunks, and values are added in the paragraph's normal font directly
        // after each label.
        header5.add(new Chunk("Date             :", smallBold));
        header5.add(" "+_headerData.Date + "\n");
        header5.add(new Chunk("Invoice No   :", smallBold));
        header5.add(" "+_headerData.VSNo+"\n");
        header5.add(new Chunk("Customer    :",smallBold));
        header5.add(" "+_headerData.Name+"\n");
        header5.add(new Chunk("Mobile No   :",smallBold));
        header5.add(" "+_headerData.MobileNo+"\n\n");
        header5.setAlignment(Element.ALIGN_LEFT);
        document.add(header5);

        // The relative widths 1 : 9 : 1.5 give Remarks 9/11.5 of the width, about 78% of the
        // full-width table.
        PdfPTable table1 = new PdfPTable(new float[] { 1, 9, 1.5f });
        table1.setWidthPercentage(100);
        table1.getDefaultCell().setHorizontalAlignment(Element.ALIGN_LEFT);
        table1.addCell(new PdfPCell(new Phrase("SL No", smallBold)));
        table1.addCell(new PdfPCell(new Phrase("Remarks", smallBold)));
        table1.addCell(new PdfPCell(new Phrase("Amount", smallBold)));
        // Marks the first row as a header, which iText repeats if the table spills onto another
        // page.
        table1.setHeaderRows(1);
        table1.getRow(0).getCells();

        PdfPCell cell1= new PdfPCell();
        Paragraph myPara1 = new Paragraph("1", normal);
        myPara1.setAlignment(Element.ALIGN_CENTER);
        cell1.addElement(myPara1);
        // The fixed height of 25 points keeps the single row compact, so remarks that need more
        // height are not shown in full.
        cell1.setFixedHeight(25);
        PdfPCell cell2 = new PdfPCell();
        Paragraph myPara2 = new Paragraph((""+_headerData.Remarks), normal);
        myPara2.setAlignment(Element.ALIGN_CENTER);
        cell2.addElement(myPara2);
        cell2.setFixedHeight(25);
        PdfPCell cell3 = new PdfPCell();
        // The amount cell shows the stored string as-is, while the total below is reformatted to
        // two decimals.
        Paragraph myPara3 = new Paragraph((""+_headerData.Amount), normal);
        myPara3.setAlignment(Element.ALIGN_CENTER);
        cell3.addElement(myPara3);
        cell3.setFixedHeight(25);
        table1.addCell(new PdfPCell(cell1));
        table1.addCell(new PdfPCell(cell2));
        table1.addCell(new PdfPCell(cell3));
        table1.setSpacingAfter(5);
        document.add(table1);

        Paragraph footer = new Paragraph();
        footer.setFont(normal);
        footer.add(new Chunk("Total : \t\t\t",smallBold));
        // Amount is held as a string and parsed here, so "1250.5" prints as "1250.50". A
        // non-numeric amount throws NumberFormatException, which is not caught in GenerateMyPdf
        // and escapes before document.close.
        footer.add(" "+ dForm.format(Double.parseDouble(_headerData.Amount)) + "\n");
        footer.setAlignment(Element.ALIGN_RIGHT);
        document.add(footer);

        Paragraph finalfooter = new Paragraph();
        finalfooter.setFont(smallBold);
        finalfooter.add("\n** Thank you visit again **\n");
        finalfooter.setAlignment(Element.ALIGN_CENTER);
        document.add(finalfooter);
        // Ends the page after the footer, so the receipt always occupies its own page.
        document.newPage();
    }

}
