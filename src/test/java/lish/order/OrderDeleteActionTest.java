/*
 * Checks that deleting a draft sale removes the sale together with its position and its delivery,
 * while an open sale keeps its data and offers no delete action. Both sales are stored through
 * OrderLoaderTest.sale as delivery sales, so each starts with one sale position, one delivery and
 * one delivery position. After the delete transaction runs on the draft, the counts and the
 * unfiltered order list must show only the open sale. A delete of the open sale must throw and
 * leave the sale readable.
 */
package lish.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.List;

import lish.LisheaneTestBase;
import lish.backend.order.OrderLoader;
import lish.backend.order.OrderLoader.OrderFilter;
import lish.frontend.order.OrderPage;
import lish.model.order.OrderDeleteAction;
import lish.model.order.OrderDeleteAction.OrderDeleteTransaction;
import lish.model.sale.Delivery;
import lish.model.sale.DeliveryPosition;
import lish.model.sale.Sale;
import lish.model.sale.SalePosition;

import org.junit.Test;
import org.minimalj.backend.Backend;
import org.minimalj.frontend.action.Action;
import org.minimalj.repository.query.By;

public class OrderDeleteActionTest extends LisheaneTestBase {

	@Test
	public void draftIsDeletedWithItsPositionsAndDelivery() {
		Sale draft = OrderLoaderTest.sale(Sale.SaleStatus.draft, Sale.SaleType.delivery, null);
		Sale open = OrderLoaderTest.sale(Sale.SaleStatus.open, Sale.SaleType.delivery, null);
		// The page of the draft offers an enabled delete action, while the page of the open sale
		// has none, so deleteAction returns null for it.
		assertTrue(deleteAction(draft).isEnabled());
		assertNull(deleteAction(open));

		Backend.execute(new OrderDeleteTransaction(Sale.class, draft.id));

		assertNull(Backend.read(Sale.class, draft.id));
		// Each sale was saved with one position and one delivery, so exactly one of each must
		// remain, and that one belongs to the open sale.
		assertEquals(1, Backend.count(SalePosition.class, By.ALL));
		assertEquals(1, Backend.count(Delivery.class, By.ALL));
		assertEquals(1, Backend.count(DeliveryPosition.class, By.ALL));
		OrderFilter all = new OrderFilter(Sale.class, null);
		// A null status widens the filter past its default of orders that are not done, so the
		// draft would be listed if its row were still stored.
		all.status = null;
		assertEquals(List.of(open.number), Backend.execute(new OrderLoader(all)).stream().map(v -> v.number).toList());

		try {
			Backend.execute(new OrderDeleteTransaction(Sale.class, open.id));
			fail("an open sale must not be deleted");
		} catch (RuntimeException x) {
			// The failed delete must not have touched the open sale: it is read back and compared
			// by number.
			assertEquals(open.number, Backend.read(Sale.class, open.id).number);
		}
	}

	private static Action deleteAction(Sale sale) {
		// Builds the page from a freshly read sale and returns its first OrderDeleteAction, or
		// null when the page has none.
		return new OrderPage<>(Backend.read(Sale.class, sale.id), List.of()).getActions().stream().filter(a -> a instanceof OrderDeleteAction).findFirst().orElse(null);
	}
}
