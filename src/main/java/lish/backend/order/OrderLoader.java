/*
 * Loads orders of one type as OrderView rows, for lists filtered by department, year, status, sale
 * type, person or a related order. The type comes from the filter's orderType. A field list is
 * built first from the key object of that type. With an SqlRepository one SELECT is assembled: its
 * where clauses and their arguments are collected side by side in the same order, so each ? meets
 * its value. Any other repository is queried with Criteria for person and year only, and each
 * entity's listed fields are copied by property name into a new OrderView. The nested filter
 * classes carry the criteria; the person and reference variants each add one kind of restriction.
 */
package lish.backend.order;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import lish.frontend.finance.AbstractInvoiceOrBill;
import lish.model.admin.Department;
import lish.model.common.Dbo;
import lish.model.order.Order;
import lish.model.order.OrderBase;
import lish.model.order.OrderStatus;
import lish.model.order.OrderView;
import lish.model.person.Person;
import lish.model.purchase.Bill;
import lish.model.purchase.Intake;
import lish.model.purchase.IntakePosition;
import lish.model.purchase.Purchase;
import lish.model.purchase.PurchasePosition;
import lish.model.sale.Delivery;
import lish.model.sale.DeliveryPosition;
import lish.model.sale.Invoice;
import lish.model.sale.InvoicePosition;
import lish.model.sale.Offer;
import lish.model.sale.Reminder;
import lish.model.sale.Sale;
import lish.model.sale.SalePosition;

import org.minimalj.model.Keys;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.properties.Properties;
import org.minimalj.model.properties.Property;
import org.minimalj.repository.query.By;
import org.minimalj.repository.query.Criteria;
import org.minimalj.repository.sql.SqlRepository;
import org.minimalj.transaction.Transaction;
import org.minimalj.util.Codes;

@Comment("Laden aller Arten von Order entsprechend dem OrderFilter")
public class OrderLoader implements Transaction<List<OrderView>> {
	private static final long serialVersionUID = 1L;

	private final OrderFilter orderFilter;
	
	public OrderLoader(OrderFilter orderFilter) {
		this.orderFilter = orderFilter;
	}

	/**
	 * The reference filter loads orders of clazz that are related to the given order. It keeps the
	 * default year and department but clears the status filter.
	 */
	public OrderLoader(Class<? extends OrderBase<?, ?>> clazz, OrderBase<?, ?> reference) {
		this.orderFilter = new ReferenceOrderFilter(clazz, reference);
	}

	/**
	 * Gives a person only when the filter is a PersonOrderFilter, so the person restriction
	 * applies to no other filter kind.
	 */
	public Person getPerson() {
		return orderFilter instanceof PersonOrderFilter personOrderFilter ? personOrderFilter.person : null;
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public List<OrderView> execute() {
		// The filter's order type decides which entity class, table and columns are used.
		Class<? extends OrderBase<?, ?>> clazz = (Class<? extends OrderBase<?, ?>>) orderFilter.orderType.getClazz();
		return loadOrders(clazz);
	}

	protected List<OrderView> loadOrders(Class<? extends OrderBase<?, ?>> clazz) {
		// it always works on OrderBase
		@SuppressWarnings("unchecked")
		OrderBase<?, ?> $ = Keys.of((Class<OrderBase<?, ?>>) (Class<?>) clazz);
		
		// The order of this list sets the column order after o.id in the SQL path and the
		// properties copied in the other path; the instanceof checks on $ add columns only the
		// loaded subclass has.
		List<Object> fields = new ArrayList<>();
		fields.add($.number);
		fields.add($.getStatusKey());
		fields.add($.lastUpdate);
		fields.add($.date);
		fields.add($.address);
		fields.add($.note);
		if ($ instanceof Order<?, ?> o) {
			fields.add(o.getPerson());
			fields.add(o.currency);
			fields.add(o.value);
			fields.add(o.yourReference);
			fields.add(o.ourReference);
		}
		if ($ instanceof OrderBase.OrderWithTexts) {
			// The key here belongs to OrderView, not to $.
			fields.add(OrderView.$.subject);
		}
		if ($ instanceof AbstractInvoiceOrBill<?, ?> i) {
			fields.add(i.valuePaid);
			fields.add(i.dueDate);
		}
		if ($ instanceof Reminder r) {
			fields.add(r.customer);
			fields.add(r.value);
			fields.add(r.dunningLevel);
		}
		if ($ instanceof Delivery d) {
			fields.add(d.user);
		}
		if ($ instanceof Sale s) {
			fields.add(s.saleType);
			fields.add(s.valueInvoiced);
			fields.add(s.valuePaid);			
		}
		
		// SQL path: the person, filter and reference clauses are later appended in that order, and
		// arguments are added in the same order, so the clause strings and the argument list must
		// be extended together.
		if (repository() instanceof SqlRepository sqlRepository) {
			List<Object> arguments = new ArrayList<>();

			// Is Person filter active?
			String personWhereClause = "";
			Person person = getPerson();
			if (person != null) {
				// Filters on the person column of the loaded type with the person's id.
				personWhereClause = " AND o." + $($.getPerson()) + " = ? ";
				arguments.add(person.id);
			}

			// Any other filters?
			String filterWhereClause = "";
			if (orderFilter != null) {
				if (orderFilter.year != null) {
					// For year Y the window runs from 1 December of Y-1 up to, but not including,
					// 1 February of Y+1, fourteen months in all, so orders near the turn of the
					// year also show. The date and status columns are named through Offer's keys.
					filterWhereClause += " AND o." + $(Offer.$.date) + " >= ? AND o." + $(Offer.$.date) + " < ?";
					arguments.add(LocalDate.of(orderFilter.year-1, 12, 1));
					arguments.add(LocalDate.of(orderFilter.year+1, 2, 1));
				}
				
				// OrderStatus: can contain all or a notDone (means a set of OrderStatus in a specific order class)
				// filtering the status to ' = ?' might work with a Status enum, but since they differ between OrderBase
				// based classes, and all OrderBase classes can be displayed at once, we need to list the fields
				if (orderFilter.status == OrderStatus.notDone) {
					// notDone adds one "<>" condition per done status of this class.
					filterWhereClause += excludeStatus(arguments, OrderStatus.getDoneStatusArray(clazz));
				} else if (orderFilter.status != null) {
					// Any other single status is compared directly; a null status adds no status
					// condition.
					arguments.add(orderFilter.status);
					filterWhereClause += " AND o." + $(Offer.$.status) + " = ?"; 
				}
				// The sale type is ignored unless sales are being loaded.
				if (orderFilter.saleType != null && $ instanceof Sale) {
					filterWhereClause += " AND o." + $(Sale.$.saleType) + " = ?";
					arguments.add(orderFilter.saleType);
				}
				// Without a chosen department, the rows are limited to all active departments from
				// the department codes.
				if (orderFilter.department != null) {
					filterWhereClause += " AND o." + $($.department) + " = ? ";
					arguments.add(orderFilter.department.id);
				} else {
					filterWhereClause += " AND o." + $($.department) + " IN (";
					// The first flag puts commas only between placeholders: three active
					// departments give IN (?, ?, ?) and add three ids.
					boolean first = true;
					for (Department department : Codes.get(Department.class).stream().filter(Dbo::isActive).toList()) {
						if (!first) {
							filterWhereClause += ", ";
						} else {
							first = false;
						}
						filterWhereClause += "?";
						arguments.add(department.id);
					}
					filterWhereClause += ") ";
				}
			}
			
			String referenceWhereClause = "";
			// Only a ReferenceOrderFilter supplies a related order; combinations of reference and
			// loaded type not handled below add no reference clause.
			OrderBase<?, ?> reference = orderFilter instanceof ReferenceOrderFilter referenceOrderFilter ? referenceOrderFilter.reference : null;
			if (reference instanceof Sale sale) {
				// Deliveries of a sale are matched by their sale column directly.
				if ($ instanceof Delivery) {
					referenceWhereClause = " AND o." + $(Delivery.$.sale) + " = ? ";
					arguments.add(sale.id);
				} else if ($ instanceof Invoice) {
					// only invoices for this sale
					referenceWhereClause = 
							" AND EXISTS (SELECT * FROM " + $(InvoicePosition.class) + " ip, " + $(SalePosition.class) + " sp WHERE ip." + $(InvoicePosition.$.salePosition) + " = sp.id AND sp." + $(SalePosition.$.sale) + " = ? AND ip." + $(InvoicePosition.$.invoice) + " = o.id) ";
					arguments.add(sale.id);
				}
			} else if (reference instanceof Offer offer) {
				if ($ instanceof Sale) {
					// When the offer has no sale, the result is an empty list and no query runs.
					if (offer.sale == null) {
						return List.of();
					}
					referenceWhereClause = " AND o.id = ? ";
					arguments.add(offer.sale.id);
				} else if ($ instanceof Offer) {
					// An offer leads only to the offer that replaced it, if any.
					if (offer.replacedBy == null) {
						return List.of();
					}
					referenceWhereClause = " AND o.id = ? ";
					arguments.add(offer.replacedBy.id);
				}
			} else if (reference instanceof Delivery delivery) {
				if ($ instanceof Sale) {
					// Selects the sale that the given delivery points to.
					referenceWhereClause = " AND EXISTS (SELECT * FROM " + $(Delivery.class) + " d WHERE d.id = ? AND d." + $(Delivery.$.sale) + " = o.id) ";
					arguments.add(delivery.id);
				} else if ($ instanceof Invoice) {
					// A delivery without an invoice has no related invoice, so the result is
					// empty.
					if (delivery.invoice == null) {
						return List.of();
					}
					referenceWhereClause = " AND o.id = ?";
					arguments.add(delivery.invoice.id);
				}
			} else if (reference instanceof Invoice invoice) {
				if ($ instanceof Sale) {
					// Selects sales that own a sale position referenced by any position of the
					// given invoice.
					referenceWhereClause = " AND EXISTS (SELECT * FROM " + $(InvoicePosition.class) + " ip, " + $(SalePosition.class) + " sp WHERE ip." + $(InvoicePosition.$.salePosition) + " = sp.id AND ip." + $(InvoicePosition.$.invoice) + " = ? AND sp."+ $(SalePosition.$.sale) + " = o.id) ";
					arguments.add(invoice.id);
				} else if ($ instanceof Delivery) {
					// Selects deliveries that have a position sharing a sale position with a
					// position of the given invoice.
					referenceWhereClause =
							" AND EXISTS (SELECT * FROM " + $(DeliveryPosition.class) + " dp, " + $(InvoicePosition.class) +  " ip, " + $(SalePosition.class) + " sp " + 
							 "WHERE dp." + $(DeliveryPosition.$.salePosition) + " = sp.id AND ip." + $(InvoicePosition.$.salePosition) + " = sp.id AND ip." + $(InvoicePosition.$.invoice) + " = ? AND  dp." + $(DeliveryPosition.$.delivery) + " = o.id) ";
					arguments.add(invoice.id);
				}
			} else if (reference instanceof Purchase purchase) {
				if ($ instanceof Intake) {
					// Intakes point to their purchase, so they are matched by that column; the
					// bill comes from the purchase's bill reference.
					referenceWhereClause = " AND o." + $(Intake.$.purchase) + " = ? ";
					arguments.add(purchase.id);
				} else if ($ instanceof Bill) {
					if (purchase.bill == null) {
						return List.of();
					}
					referenceWhereClause = " AND o.id = ? ";
					arguments.add(purchase.bill.id);
				}
			} else if (reference instanceof Intake intake) {
				if ($ instanceof Purchase) {
					// Selects the purchase that the given intake belongs to.
					referenceWhereClause = " AND EXISTS (SELECT * FROM " + $(Intake.class) + " d WHERE d.id = ? AND d." + $(Intake.$.purchase) + " = o.id) ";
					arguments.add(intake.id);
				} else if ($ instanceof Bill) {
					// Goes from the intake to its purchase and on to that purchase's bill.
					referenceWhereClause = " AND EXISTS (SELECT * FROM " + $(Intake.class) + " d, " + $(Purchase.class) + " pu WHERE d.id = ? AND d." + $(Intake.$.purchase) + " = pu.id AND pu." + $(Purchase.$.bill) + " = o.id) ";
					arguments.add(intake.id);
				}
			} else if (reference instanceof Bill bill) {
				if ($ instanceof Purchase) {
					// Selects purchases whose bill column holds the given bill's id.
					referenceWhereClause = " AND " + $(Purchase.$.bill) + " = ? ";
					arguments.add(bill.id);
				} else if ($ instanceof Intake) {
					// Selects intakes with a position whose purchase position belongs to a
					// purchase billed by the given bill.
					referenceWhereClause = 
							" AND EXISTS (SELECT * FROM " + $(IntakePosition.class) + " ip, " + $(Purchase.class) + " pu, " + $(PurchasePosition.class) + " pp " +
							  "WHERE ip." + $(IntakePosition.$.intake) + " = o.id AND ip." + $(IntakePosition.$.purchasePosition) + " = pp.id AND pp." + $(PurchasePosition.$.purchase) + " = pu.id AND pu." + $(Purchase.$.bill) + " = ?) ";
					arguments.add(bill.id);
				}
			}
			
			// assemble everything to a query
			StringBuilder q = new StringBuilder("SELECT o.id");
			for (Object field : fields) {
				q.append(", o.").append($(field));
			}
			// WHERE 1=1 lets every clause start with AND, whichever clauses are empty.
			q.append(" FROM ").append($(clazz)).append(" o WHERE 1=1 ");
			q.append(personWhereClause).append(filterWhereClause).append(referenceWhereClause);
			q.append("ORDER BY ").append($($.number)).append(" DESC");
			// Newest numbers come first, and at most 10000 rows are read.
			List<OrderView> orderViewList = sqlRepository.find(OrderView.class, q.toString(), 10000, arguments.toArray());
			// The order type is no column, so it is set on each view after loading.
			orderViewList.forEach(view -> view.orderType = OrderView.OrderType.valueOf(clazz));
			return orderViewList;
		} else {
			// This path applies only the person and year filters; status, department, sale type
			// and reference are not used here.
			Criteria query = By.ALL;
			
			Person person = getPerson();
			if (person != null) {
				query = query.and(By.field($.getPerson().id, person.id));
			}
			
			if (orderFilter != null && orderFilter.year != null) {
				// The same two bounding dates as in the SQL path.
				query = query.and(By.range($.date, LocalDate.of(orderFilter.year-1, 12, 1), LocalDate.of(orderFilter.year+1, 2, 1)));
			}

			// zu ORDER nach View mappen das somit für alle den gleichen generischen TYP hat (auf sich selbst)
			List<? extends OrderBase<?, ?>> orderList = repository().find(clazz, query);
			
			@SuppressWarnings("unchecked")
			List<OrderView> orderViewList = orderList.stream().map(order -> {
				OrderView orderView = new OrderView();
				orderView.id = order.id;
				orderView.orderType = OrderView.OrderType.valueOf(clazz);

				// Each field is read from the entity through its property and written to the
				// OrderView property of the same name, so every listed field needs a matching
				// OrderView property.
				for (Object field : fields) {
					Property property = Keys.getProperty(field);
					Object value = property.getValue(order);
					Property viewProperty = Properties.getProperty(OrderView.class, property.getName());
					if (viewProperty.getClazz() == OrderStatus.class && value != null) {
						// since OrderView.status is always an enum wrapper we must map
						// the status enums to this type
						value = OrderStatus.MAPS.get(value.getClass()).get(value);
					}
					viewProperty.setValue(orderView, value);
				}
				return orderView;
			}).toList();
			return orderViewList;
		}
	}
	
	/**
	 * Adds one argument and one <> condition per status and returns the joined conditions. Two
	 * done statuses give two conditions and two arguments; no statuses give an empty string and no
	 * restriction.
	 */
	public String excludeStatus(List<Object> arguments, Object... status) {
		String s = "";
		for (Object st : status) {
			arguments.add(st);
			s += " AND o." + $(Offer.$.status) + " <> ?";
		}
		return s;
	}

	/**
	 * Holds the filter values; by default the current year, unfinished orders, any active
	 * department and any sale type.
	 */
	public static class OrderFilter {
		@SuppressWarnings("unused")
		public static final OrderFilter $ = Keys.of(OrderFilter.class);
		
		public OrderView.OrderType orderType;
		public OrderFilter() { }
		/**
		 * Only the order type is set from the arguments.
		 */
		public OrderFilter(Class<? extends OrderBase<?, ?>> clazz, Person person) {
			this.orderType = OrderView.OrderType.valueOf(clazz);
		}
		public Department department = null;
		/**
		 * Evaluated once, when the filter is created.
		 */
		public Integer year = LocalDate.now().getYear();
		public OrderStatus status = OrderStatus.notDone;
		public Sale.SaleType saleType = null;
	}

	/**
	 * This constructor leaves orderType unset, so it must be assigned before the loader executes,
	 * since execute reads it.
	 */
	public static class PersonOrderFilter extends OrderFilter {
		public final Person person;
		public PersonOrderFilter(Person person) {
			this.person = person;
		}
	}
	
	public static class ReferenceOrderFilter extends OrderFilter {
		public final OrderBase<?, ?> reference;
		public ReferenceOrderFilter(Class<? extends OrderBase<?, ?>> clazz, OrderBase<?, ?> reference) {
			super(clazz, null);
			this.reference = reference;
			// Cleared so that related orders are found whatever their status.
			this.status = null;
		}
	}

}
