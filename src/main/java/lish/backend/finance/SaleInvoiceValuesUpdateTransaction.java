/*
 * Recomputes a sale's invoiced and paid totals from the invoices whose positions belong to that
 * sale's positions. With an SQL repository, one summing query runs twice with different statuses;
 * otherwise invoices are loaded and summed in memory. The totals are stored on the sale, and the
 * sale is re-read and returned. updateForInvoice runs this for each distinct sale an invoice
 * touches.
 */
package lish.backend.finance;

import java.math.BigDecimal;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lish.model.sale.Invoice;
import lish.model.sale.Invoice.InvoiceStatus;
import lish.model.sale.InvoicePosition;
import lish.model.sale.Sale;
import lish.model.sale.SalePosition;

import org.minimalj.repository.query.By;
import org.minimalj.repository.sql.SqlRepository;
import org.minimalj.transaction.Transaction;

public record SaleInvoiceValuesUpdateTransaction(Integer saleId) implements Transaction<Sale> {
	
	public SaleInvoiceValuesUpdateTransaction {
		Objects.requireNonNull(saleId);
	}
	
	@Override
	public Sale execute() {
        BigDecimal valueInvoiced;
        BigDecimal valuePaid;
        if (repository() instanceof SqlRepository sqlRepository) {
            String query = "SELECT SUM(ip." + $(InvoicePosition.$.value) + ") FROM " + $(Invoice.class) + " i, " + $(InvoicePosition.class) + " ip, " + $(SalePosition.class) + " sp "
                    + "WHERE ip." + $(InvoicePosition.$.invoice) + " = i.id AND ip." + $(InvoicePosition.$.salePosition) + " = sp.id AND i." + $(Invoice.$.status) + " IN (?, ?, ?) AND sp." + $(SalePosition.$.sale) + " = ?";
            // Invoiced counts open, partly paid and paid invoices. Passing paid three times makes
            // the same query count paid invoices only.
            valueInvoiced = sqlRepository.execute(BigDecimal.class, query, InvoiceStatus.open, InvoiceStatus.partly, InvoiceStatus.paid, saleId);
            valuePaid = sqlRepository.execute(BigDecimal.class, query, InvoiceStatus.paid, InvoiceStatus.paid, InvoiceStatus.paid, saleId);
        } else {
            // Without SQL, invoices are filtered and summed in memory, the same statuses as above.
            valueInvoiced = sum(InvoiceStatus.open).add(sum(InvoiceStatus.partly)).add(sum(InvoiceStatus.paid));
            valuePaid = sum(InvoiceStatus.paid);
        }
		
		Sale sale = read(Sale.class, saleId);
		// SUM over no rows gives null, which becomes zero here.
		sale.valueInvoiced  = valueInvoiced != null ? valueInvoiced : BigDecimal.ZERO;
		sale.valuePaid = valuePaid != null ? valuePaid : BigDecimal.ZERO;
		repository().update(sale);
		
		// Re-reads the sale so the caller gets its stored state.
		return read(Sale.class, saleId);
	}

	/**
	 * Loads every invoice with the status, reads the sale position of each invoice position, and
	 * sums the values of those belonging to this sale; positions without a value are skipped.
	 */
	private BigDecimal sum(InvoiceStatus status) {
		List<Invoice> invoices = repository().find(Invoice.class, By.field(Invoice.$.status, status));
        Stream<InvoicePosition> invoicePositions = invoices.stream().flatMap(i -> i.positions.stream());
        Stream<SalePosition> salePositions = invoicePositions.map(ip -> repository().read(SalePosition.class, ip.salePosition.id));
        return salePositions.filter(sp -> sp.sale != null && saleId.equals(sp.sale.id))
                .filter(sp -> sp.value != null).map(sp -> sp.value).reduce(BigDecimal.ZERO, BigDecimal::add);
	}
	
	public static void updateForInvoice(Invoice invoice) {
		// The set holds each sale id once, so three positions from two sales trigger two updates;
		// positions without a sale position are skipped.
		Set<Integer> saleIds = invoice.positions.stream().filter(ip -> ip.salePosition != null).map(ip -> ip.salePosition.sale.id).collect(Collectors.toSet());
		saleIds.forEach(saleId -> new SaleInvoiceValuesUpdateTransaction(saleId).execute());
	}
}
