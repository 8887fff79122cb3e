/*
 * Renders an order as an A4 PDF with PDFBox and shows it as an embedded viewer plus a download
 * link, both using a base64 data URI. createPdf drives the inner PdfWriter from top to bottom: the
 * address block on the right, then the title, date and subject, a column header, and one row per
 * position with wrapped text. For an Order it then writes the total lines and the currency text;
 * last comes the note. PdfWriter owns the current page's content stream and a y cursor, and only
 * newLine opens a new page when the cursor passes the bottom margin. Prices and totals appear only
 * for Order instances; other order types show just numbers, quantities and text.
 */
package lish.report;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import lish.model.common.LisheaneConstants;
import lish.model.order.Order;
import lish.model.order.Order.OrderTotalLine;
import lish.model.order.OrderBase;
import lish.model.order.Position;
import lish.model.order.PositionBase;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.Frontend.FormContent;
import org.minimalj.frontend.Frontend.IComponent;
import org.minimalj.frontend.Frontend.IContent;
import org.minimalj.frontend.page.Page;
import org.minimalj.util.DateUtils;
import org.minimalj.util.StringUtils;
import org.minimalj.util.resources.Resources;

/**
 * Shows the PDF of an order (number, date, address, positions, total lines) in the frontend.
 */
public class OrderPdfPage implements Page {

	private final OrderBase<?, ?> order;

	public OrderPdfPage(OrderBase<?, ?> order) {
		this.order = order;
	}

	@Override
	public String getTitle() {
		return getDocumentTitle(order);
	}

	@Override
	public IContent getContent() {
		// The PDF is built anew on every getContent call and inlined as base64, which makes the
		// html about a third larger than the PDF bytes.
		String base64 = Base64.getEncoder().encodeToString(createPdf(order));
		String dataUri = "data:application/pdf;base64," + base64;
		String fileName = getFileName(order);
		// The file name goes into the attributes unescaped, which works because getFileName leaves
		// only letters, digits, underscores and hyphens before ".pdf". The link inside the object
		// is shown when the browser cannot display the PDF.
		String html = "<div><a download=\"" + fileName + "\" href=\"" + dataUri + "\">" + fileName + " herunterladen</a></div>"
				+ "<object data=\"" + dataUri + "#navpanes=0&amp;view=FitH\" type=\"application/pdf\" style=\"width:100%;height:80vh\">"
				+ "<a download=\"" + fileName + "\" href=\"" + dataUri + "\">" + fileName + "</a></object>";
		IContent htmlContent = Frontend.getInstance().createHtmlContent(html);
		// As page content the web frontend puts html into a small iframe. Inside a form it is
		// placed directly into the page, where the PDF gets the whole width.
		if (htmlContent instanceof IComponent component) {
			FormContent formContent = Frontend.getInstance().createFormContent(1, 400);
			// The html component fills the single column of the form.
			formContent.add(null, false, component, null, 1);
			return formContent;
		}
		return htmlContent;
	}

	public static String getDocumentTitle(OrderBase<?, ?> order) {
		// The title is the localized class name followed by the number; when the number is null
		// the title ends in a space.
		return Resources.getString(order.getClass()) + " " + (order.number != null ? order.number : "");
	}

	public static String getFileName(OrderBase<?, ?> order) {
		// For class Invoice with number "R/17" the result is "Invoice_R_17.pdf", because every
		// character outside A-Z, a-z, 0-9, underscore and hyphen becomes an underscore.
		return (order.getClass().getSimpleName() + "_" + (order.number != null ? order.number : "")).replaceAll("[^A-Za-z0-9_-]", "_") + ".pdf";
	}

	public static byte[] createPdf(OrderBase<?, ?> order) {
		// try-with-resources closes the document even when writing fails; any IOException is
		// rethrown as UncheckedIOException.
		try (PDDocument document = new PDDocument()) {
			PdfWriter writer = new PdfWriter(document);

			// Each address line is written at x = 350, to the right of the text column, and a line
			// break of any kind (\R) starts a new line.
			if (!StringUtils.isEmpty(order.getAddressDisplay())) {
				for (String line : order.getAddressDisplay().split("\\R")) {
					writer.text(LEFT + 300, line, false);
					writer.newLine();
				}
			}
			// Two empty lines separate the address block from the title.
			writer.newLine();
			writer.newLine();
			writer.title(getDocumentTitle(order));
			writer.text(LEFT, "Datum: " + (order.date != null ? DateUtils.format(order.date) : ""), false);
			writer.newLine();
			// Only Order instances have order texts; the subject line is printed only when it is
			// not empty.
			if (order instanceof Order<?, ?> o && o.getOrderTexts() != null && !StringUtils.isEmpty(o.getOrderTexts().subject)) {
				writer.text(LEFT, o.getOrderTexts().subject, false);
				writer.newLine();
			}
			writer.newLine();

			// withPrices decides only the header columns; the row cells below test the type of
			// each position on their own.
			boolean withPrices = order instanceof Order<?, ?>;
			writer.text(LEFT, "Pos", true);
			writer.text(LEFT + 30, "Text", true);
			writer.right(QTY_RIGHT, "Menge", true);
			if (withPrices) {
				writer.right(PRICE_RIGHT, "Preis", true);
				writer.right(VALUE_RIGHT, "Betrag", true);
			}
			writer.newLine();
			writer.rule();

			// This counter advances for every position, so a third row without its own pos shows
			// "3" even when earlier rows had pos values.
			int pos = 1;
			for (PositionBase<?, ?> position : order.positions) {
				String number = Integer.toString(pos++);
				if (position instanceof Position<?, ?> p && p.pos != null) {
					number = p.pos.toString();
				}
				writer.text(LEFT, number, false);
				// Quantities lose their trailing zeros, e.g. 2.500 prints as "2.5".
				writer.right(QTY_RIGHT, format(position.qty, false), false);
				if (position instanceof Position<?, ?> p) {
					writer.right(PRICE_RIGHT, format(p.price, true), false);
					writer.right(VALUE_RIGHT, format(p.getDisplayValue(), true), false);
				}
				// The first text line shares the row with the number, quantity and prices; further
				// wrapped lines follow below in the text column.
				List<String> textLines = wrap(position.text, 60);
				for (int i = 0; i < textLines.size(); i++) {
					if (i > 0) {
						writer.newLine();
					}
					writer.text(LEFT + 30, textLines.get(i), false);
				}
				// Ending the row here is also where a full page breaks.
				writer.newLine();
			}
			writer.rule();

			// Totals and the currency line are printed only for priced orders.
			if (order instanceof Order<?, ?> o) {
				for (OrderTotalLine totalLine : o.getTotalLines()) {
					totalLine(writer, o, totalLine);
				}
				writer.newLine();
				writer.text(LEFT, o.getCurrencyText(), false);
				writer.newLine();
			}
			if (!StringUtils.isEmpty(order.note)) {
				writer.newLine();
				for (String line : order.note.split("\\R")) {
					writer.text(LEFT, line, false);
					writer.newLine();
				}
			}
			// PDFBox expects open content streams to be closed before save, so the last page's
			// stream is closed here.
			writer.close();

			ByteArrayOutputStream out = new ByteArrayOutputStream();
			document.save(out);
			return out.toByteArray();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private static void totalLine(PdfWriter writer, Order<?, ?> order, OrderTotalLine line) throws IOException {
		// Only the three total kinds handled here print anything; every other line type is
		// skipped.
		switch (line.type) {
		case totalExclVat:
			writer.text(LEFT + 300, "Total exkl. MwSt", false);
			writer.right(VALUE_RIGHT, format(line.totalExclVat, true), false);
			writer.newLine();
			break;
		case vatPosition:
			writer.text(LEFT + 300, "MwSt " + line.vatText, false);
			writer.right(VALUE_RIGHT, format(line.value, true), false);
			writer.newLine();
			break;
		case totalInclVat:
		case totalInclVatWithVatText:
			// A rounding row appears only when the rounding is non-zero, e.g. -0.02, and it is
			// printed above the total.
			if (line.rounding != null && line.rounding.signum() != 0) {
				writer.text(LEFT + 300, "Rundung", false);
				writer.right(VALUE_RIGHT, format(line.rounding, true), false);
				writer.newLine();
			}
			// Both total kinds print in bold. Only totalInclVat adds " inkl. MwSt" to the label,
			// while totalInclVatWithVatText puts the VAT text on the next line instead.
			writer.text(LEFT + 300, "Total " + order.currency + (line.type == OrderTotalLine.OrderTotalLineType.totalInclVat ? " inkl. MwSt" : ""), true);
			writer.right(VALUE_RIGHT, format(line.totalInclVat, true), true);
			writer.newLine();
			if (line.type == OrderTotalLine.OrderTotalLineType.totalInclVatWithVatText && !StringUtils.isEmpty(line.vatText)) {
				writer.text(LEFT + 300, "inkl. MwSt " + line.vatText, false);
				writer.newLine();
			}
			if (!StringUtils.isEmpty(line.discountText)) {
				writer.text(LEFT + 300, line.discountText, false);
				writer.newLine();
			}
			break;
		default:
			break;
		}
	}

	private static String format(BigDecimal value, boolean money) {
		// A null value becomes an empty cell, which write then skips.
		if (value == null) {
			return "";
		}
		return money ? LisheaneConstants.moneyFormat(value) : value.stripTrailingZeros().toPlainString();
	}

	private static List<String> wrap(String text, int width) {
		List<String> lines = new ArrayList<>();
		if (text != null) {
			for (String paragraph : text.split("\\R")) {
				String rest = paragraph;
				// With width 60, take a 75-character line whose last space among indexes 0 to 60
				// is at index 52. It splits into 52 characters, and a rest of 22 characters once
				// the space is stripped.
				while (rest.length() > width) {
					int cut = rest.lastIndexOf(' ', width);
					// When there is no space, or only one at index 0, the line is cut hard at
					// width; otherwise a cut of 0 would never shorten the rest and the loop would
					// not end.
					if (cut <= 0) {
						cut = width;
					}
					lines.add(rest.substring(0, cut));
					rest = rest.substring(cut).stripLeading();
				}
				lines.add(rest);
			}
		}
		// An empty string already yields one empty line through split; a null text gets one here
		// too, so every row still gets its first text line.
		if (lines.isEmpty()) {
			lines.add("");
		}
		return lines;
	}

	/**
	 * Coordinates are PDF points measured from the lower-left corner. Text starts at x 50, and the
	 * three number columns are right-aligned at 400, 470 and 545.
	 */
	private static final float LEFT = 50;
	private static final float QTY_RIGHT = 400;
	private static final float PRICE_RIGHT = 470;
	private static final float VALUE_RIGHT = 545;
	private static final float FONT_SIZE = 10;
	private static final float LINE_HEIGHT = 14;

	/**
	 * Writes lines from top to bottom and starts a new A4 page when the current one is full.
	 */
	private static class PdfWriter {
		private final PDDocument document;
		private final PDType1Font font = new PDType1Font(Standard14Fonts.FontName.HELVETICA);
		private final PDType1Font bold = new PDType1Font(Standard14Fonts.FontName.HELVETICA_BOLD);
		/**
		 * This is the stream of the current page; newPage replaces it.
		 */
		private PDPageContentStream stream;
		/**
		 * y is the baseline for the next text and decreases down the page.
		 */
		private float y;

		PdfWriter(PDDocument document) throws IOException {
			this.document = document;
			// The constructor opens the first page, so stream is set before any write.
			newPage();
		}

		private void newPage() throws IOException {
			if (stream != null) {
				// The previous page's stream is closed before the next page's stream is opened.
				stream.close();
			}
			PDPage page = new PDPage(PDRectangle.A4);
			document.addPage(page);
			stream = new PDPageContentStream(document, page);
			// The first baseline sits 60 points below the top of A4, which is about 841.9 points
			// high. newLine breaks once y drops below 60, so the top and bottom margins match.
			y = PDRectangle.A4.getHeight() - 60;
		}

		void title(String text) throws IOException {
			write(LEFT, text, bold, 14);
			// The title moves the cursor 22 points itself, so no newLine is needed after it.
			y -= 22;
		}

		void text(float x, String text, boolean isBold) throws IOException {
			write(x, text, isBold ? bold : font, FONT_SIZE);
		}

		void right(float xRight, String text, boolean isBold) throws IOException {
			PDType1Font f = isBold ? bold : font;
			String s = sanitize(f, text);
			// Glyph widths are in thousandths of the font size: a text 2000 units wide at size 10
			// is 20 points wide and starts at xRight - 20.
			write(xRight - f.getStringWidth(s) / 1000 * FONT_SIZE, s, f, FONT_SIZE);
		}

		private void write(float x, String text, PDType1Font f, float size) throws IOException {
			String s = sanitize(f, text);
			// Null or empty text draws nothing and leaves no text operators in the stream.
			if (s.isEmpty()) {
				return;
			}
			stream.beginText();
			stream.setFont(f, size);
			stream.newLineAtOffset(x, y);
			stream.showText(s);
			stream.endText();
		}

		void rule() throws IOException {
			// The rule runs from the left margin to the value column's edge, 11 points above the
			// current baseline, which is 3 points below the previous row's baseline.
			stream.moveTo(LEFT, y + LINE_HEIGHT - 3);
			stream.lineTo(VALUE_RIGHT, y + LINE_HEIGHT - 3);
			stream.stroke();
		}

		void newLine() throws IOException {
			y -= LINE_HEIGHT;
			// A page breaks only here, after the cursor moves; writes never check y, so texts
			// written without a newLine in between share one line.
			if (y < 60) {
				newPage();
			}
		}

		void close() throws IOException {
			stream.close();
		}

		// The standard fonts know only WinAnsi characters; others are replaced by '?'.
		private static String sanitize(PDType1Font f, String text) {
			if (text == null) {
				return "";
			}
			StringBuilder s = new StringBuilder(text.length());
			for (char c : text.toCharArray()) {
				// Tabs become spaces before the encoding check.
				if (c == '\t') {
					c = ' ';
				}
				try {
					// Characters are tested one at a time, so each half of a surrogate pair is
					// tested alone and becomes its own '?'.
					f.encode(String.valueOf(c));
					s.append(c);
				} catch (IllegalArgumentException | IOException e) {
					s.append('?');
				}
			}
			return s.toString();
		}
	}
}
