/*
 * Checks that InvoiceMailCreator saves an invoice's changed address and sends it by SMTP with the
 * PDF attached, using a GreenMail server started on a free local port. The SMTP host and port are
 * written to the Configuration before saving, so the send reaches that server. A second test feeds
 * invalid addresses to the creator's validation and counts the messages.
 */
package lish.sale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import jakarta.mail.BodyPart;
import jakarta.mail.Multipart;
import jakarta.mail.internet.MimeMessage;

import lish.LisheaneTestBase;
import lish.backend.order.SaveOrderTransaction;
import lish.frontend.sale.InvoiceMailCreator;
import lish.model.order.Position;
import lish.model.sale.Invoice;
import lish.model.sale.InvoicePosition;

import org.junit.Test;
import org.minimalj.application.Configuration;
import org.minimalj.backend.Backend;
import org.minimalj.model.validation.ValidationMessage;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

/**
 * Sending an invoice by mail as InvoiceMailCreator does, to an embedded SMTP server.
 */
public class InvoiceMailTest extends LisheaneTestBase {

	/**
	 * Stores an open invoice with one position of 54.05 and an initial address, which the tests
	 * then change.
	 */
	private static Invoice openInvoice() {
		Invoice invoice = new Invoice();
		invoice.init();
		invoice.email = "alt@example.ch";
		InvoicePosition position = new InvoicePosition();
		position.invoice = invoice;
		position.type = Position.PositionType.article;
		position.pos = 1;
		position.text = "Reparatur";
		position.qty = BigDecimal.ONE;
		position.price = new BigDecimal("54.05");
		position.vatPercent = new BigDecimal("8.1");
		invoice.positions.add(position);
		return Backend.execute(new SaveOrderTransaction<>(invoice));
	}

	@Test
	public void sendingDeliversOneMailWithPdf() throws Exception {
		int port;
		// Binding port 0 lets the system choose a free port; the socket is closed again so
		// GreenMail can bind to it.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		GreenMail greenMail = new GreenMail(new ServerSetup(port, "localhost", ServerSetup.PROTOCOL_SMTP));
		greenMail.start();
		try {
			Configuration.set("LisheaneSmtpHost", "localhost");
			Configuration.set("LisheaneSmtpPort", String.valueOf(port));
			Invoice invoice = openInvoice();
			// A separately read copy carries the new address, while invoice keeps the old one as
			// the selected order.
			Invoice edited = Backend.read(Invoice.class, invoice.id);
			edited.email = "kunde@example.ch";
			// the editor saves the changed email, then sends
			new InvoiceMailCreator() {
				{
					setSelectedOrder(invoice);
					save(edited);
				}
			};

			assertEquals("kunde@example.ch", Backend.read(Invoice.class, invoice.id).email);
			MimeMessage[] messages = greenMail.getReceivedMessages();
			assertEquals(1, messages.length);
			MimeMessage mail = messages[0];
			assertEquals("kunde@example.ch", mail.getAllRecipients()[0].toString());
			assertTrue(mail.getSubject(), mail.getSubject().contains(invoice.number));
			// The second body part of the multipart mail is expected to be the attachment.
			BodyPart attachment = ((Multipart) mail.getContent()).getBodyPart(1);
			assertTrue(attachment.getContentType().startsWith("application/pdf"));
			assertTrue(attachment.getFileName().endsWith(".pdf"));
			// A PDF file begins with the bytes "%PDF".
			assertEquals("%PDF", new String(attachment.getInputStream().readNBytes(4)));
		} finally {
			// The server is stopped even when an assertion fails.
			greenMail.stop();
		}
	}

	@Test
	public void emailIsChecked() {
		Invoice invoice = openInvoice();
		List<ValidationMessage> messages = new ArrayList<>();
		new InvoiceMailCreator() {
			{
				// Four values (null, blank, without @ and two addresses) each go through
				// validateOrder, and all messages collect in one list.
				for (String email : new String[] { null, "   ", "kein-mail", "a@b.ch, c@d.ch" }) {
					invoice.email = email;
					validateOrder(invoice, messages);
				}
			}
		};
		// Together the four values must yield four messages.
		assertEquals(4, messages.size());
	}
}
