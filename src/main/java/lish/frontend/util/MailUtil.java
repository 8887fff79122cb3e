/*
 * Sends an order by mail with its PDF attached. send(order, to) builds an SMTP session from
 * configuration with localhost defaults and sets the sender. It adds a text part from getText and
 * a PDF part from OrderPdfPage, then sends the message. Any MessagingException becomes a
 * RuntimeException naming the recipient. The invoice overload sends to the invoice's own email.
 */
package lish.frontend.util;

import java.util.Properties;

import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.util.ByteArrayDataSource;
import jakarta.activation.DataHandler;

import lish.model.common.LisheaneConstants;
import lish.model.order.Order;
import lish.model.order.OrderBase;
import lish.model.sale.Invoice;
import lish.report.OrderPdfPage;

import org.minimalj.application.Configuration;
import org.minimalj.util.DateUtils;
import org.minimalj.util.StringUtils;
import org.minimalj.util.resources.Resources;

/**
 * Sends orders as mail with their PDF attached. SMTP host, port and sender come from the
 * configuration (LisheaneSmtpHost, LisheaneSmtpPort, LisheaneMailFrom).
 */
public class MailUtil {

	/**
	 * Public and not final, so callers can assign another instance.
	 */
	public static MailUtil instance = new MailUtil();

	public void send(Invoice invoice) {
		send(invoice, invoice.email);
	}

	/**
	 * Sends the order to the given address: subject and text as getSubject/getText give them, the
	 * order's PDF attached.
	 */
	public void send(OrderBase<?, ?> order, String to) {
		Properties properties = new Properties();
		properties.put("mail.smtp.host", Configuration.get("LisheaneSmtpHost", "localhost"));
		// Without LisheaneSmtpPort in the configuration, port 3025 is used.
		properties.put("mail.smtp.port", Configuration.get("LisheaneSmtpPort", "3025"));
		Session session = Session.getInstance(properties);
		try {
			MimeMessage message = new MimeMessage(session);
			message.setFrom(new InternetAddress(Configuration.get("LisheaneMailFrom", "rechnung@localhost")));
			// InternetAddress.parse reads a comma separated list, so several recipients, as
			// EmailFormat allows, are accepted; a bad address throws an AddressException, which is
			// caught below as a MessagingException.
			message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
			message.setSubject(getSubject(order), "UTF-8");

			MimeBodyPart textPart = new MimeBodyPart();
			textPart.setText(getText(order), "UTF-8");

			MimeBodyPart pdfPart = new MimeBodyPart();
			// The PDF is built in memory as a byte array for the attachment.
			pdfPart.setDataHandler(new DataHandler(new ByteArrayDataSource(OrderPdfPage.createPdf(order), "application/pdf")));
			pdfPart.setFileName(OrderPdfPage.getFileName(order));

			MimeMultipart multipart = new MimeMultipart();
			multipart.addBodyPart(textPart);
			multipart.addBodyPart(pdfPart);
			message.setContent(multipart);
			Transport.send(message);
		} catch (MessagingException e) {
			throw new RuntimeException("E-Mail an " + to + " konnte nicht gesendet werden: " + e.getMessage(), e);
		}
	}

	public static String getSubject(OrderBase<?, ?> order) {
		return OrderPdfPage.getDocumentTitle(order);
	}

	public static String getText(OrderBase<?, ?> order) {
		StringBuilder s = new StringBuilder();
		s.append("Guten Tag\n\n");
		// The document kind comes from the resource name of the order's class, followed by its
		// number.
		s.append("Im Anhang finden Sie ").append(Resources.getString(order.getClass())).append(" ").append(order.number);
		if (order.date != null) {
			s.append(" vom ").append(DateUtils.format(order.date));
		}
		s.append(".\n");
		// The amount line appears only for Order instances with a value; the currency prefix is
		// left out when no currency is set.
		if (order instanceof Order<?, ?> o && o.value != null) {
			s.append("Betrag: ").append(o.currency != null ? o.currency + " " : "").append(LisheaneConstants.moneyFormat(o.value)).append("\n");
		}
		// Only invoices get a due date line.
		if (order instanceof Invoice invoice && invoice.dueDate != null) {
			s.append("Zahlbar bis: ").append(DateUtils.format(invoice.dueDate)).append("\n");
		}
		if (!StringUtils.isEmpty(order.note)) {
			s.append("\n").append(order.note).append("\n");
		}
		s.append("\nFreundliche Grüsse");
		return s.toString();
	}
}
