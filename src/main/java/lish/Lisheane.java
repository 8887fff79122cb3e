/*
 * The application's entry point. It lists the entity classes the repository stores and seeds a
 * first data set when no Settings row exists. It builds the four menu groups (sale, purchase,
 * finance, master data) out of table pages and editors. It starts the web server from main. The
 * seeding transaction inserts settings, VAT rates, a department with its user, one number range
 * per type, a stock, and accounts with their bank accounts, so the later steps can refer to rows
 * already stored.
 */
package lish;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.List;

import lish.backend.finance.InitializeAccountsTransaction;
import lish.frontend.finance.AccountTablePage;
import lish.frontend.finance.BalanceReportPage;
import lish.frontend.order.OrderTablePage;
import lish.frontend.purchase.BillTablePage;
import lish.frontend.purchase.PurchaseEditor;
import lish.frontend.sale.InvoiceTablePage;
import lish.frontend.sale.NewSaleMenu;
import lish.model.admin.Department;
import lish.model.admin.Settings;
import lish.model.admin.User;
import lish.model.article.Article;
import lish.model.article.ArticleBase;
import lish.model.article.Tariff;
import lish.model.common.ExchangeRate;
import lish.model.common.Numbering;
import lish.model.finance.Account;
import lish.model.finance.AccountConfiguration;
import lish.model.finance.AccountStornoTrx;
import lish.model.finance.AccountTrx;
import lish.model.finance.AccountTrxCcy;
import lish.model.finance.BankAccount;
import lish.model.finance.BusinessYear;
import lish.model.finance.Discount;
import lish.model.finance.Vat;
import lish.model.finance.VatType;
import lish.model.order.OrderView;
import lish.model.person.Person;
import lish.model.person.PersonRelation;
import lish.model.purchase.Bill;
import lish.model.purchase.BillPosition;
import lish.model.purchase.Intake;
import lish.model.purchase.IntakePosition;
import lish.model.purchase.Purchase;
import lish.model.purchase.PurchasePosition;
import lish.model.sale.Delivery;
import lish.model.sale.DeliveryPosition;
import lish.model.sale.Invoice;
import lish.model.sale.InvoicePosition;
import lish.model.sale.Offer;
import lish.model.sale.OfferPosition;
import lish.model.sale.Reminder;
import lish.model.sale.ReminderPosition;
import lish.model.sale.Sale;
import lish.model.sale.SalePosition;
import lish.model.stock.ArticleCharge;
import lish.model.stock.Stock;
import lish.model.stock.StockTrx;

import org.minimalj.application.Application;
import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.action.Action;
import org.minimalj.frontend.action.ActionGroup;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.impl.web.WebServer;
import org.minimalj.frontend.page.SimpleTableEditorPage;
import org.minimalj.repository.query.By;
import org.minimalj.transaction.Transaction;
import org.minimalj.util.resources.Resources;

/**
 * The application: web frontend on localhost with the in-memory H2 database that Minimal-J uses
 * when no MjSqlDatabase is set. On an empty database the initial data is written once.
 */
public class Lisheane extends Application {

	@Override
	public Class<?>[] getEntityClasses() {
		// The repository is set up for exactly the classes in this array, so a new entity type has
		// to be added here before it can be stored or queried.
		return new Class<?>[] { Settings.class, Department.class, User.class, Numbering.class, Vat.class, Discount.class, ExchangeRate.class,
				Person.class, PersonRelation.class, Tariff.class, ArticleBase.class, Article.class, Stock.class, StockTrx.class, ArticleCharge.class,
				Account.class, AccountConfiguration.class, AccountTrx.class, AccountTrxCcy.class, AccountStornoTrx.class, BankAccount.class, BusinessYear.class,
				Offer.class, OfferPosition.class, Sale.class, SalePosition.class, Delivery.class, DeliveryPosition.class, Invoice.class, InvoicePosition.class,
				Reminder.class, ReminderPosition.class, Purchase.class, PurchasePosition.class, Intake.class, IntakePosition.class, Bill.class, BillPosition.class };
	}

	@Override
	public void initBackend() {
		// The Settings row marks an initialised database: InitialDataTransaction inserts it, so
		// every later start finds a count above zero and skips the seeding.
		if (Backend.count(Settings.class, By.ALL) == 0) {
			Backend.execute(new InitialDataTransaction());
		}
	}

	@Override
	public List<Action> getNavigation() {
		ActionGroup sale = new ActionGroup(Resources.getString("sale"));
		// One menu instance serves both as the group's own entry and as the new-order action of
		// the sale table below; its listener opens the page of the order just created.
		NewSaleMenu newSaleMenu = new NewSaleMenu();
		newSaleMenu.setEditorFinishedListener(order -> Frontend.show(order.createPage(List.of())));
		sale.add(newSaleMenu);
		sale.add(new OrderTablePage<>(Sale.$) {
			@Override
			public void addNewOrderAction(ActionGroup actions) {
				actions.add(newSaleMenu);
			}
		});
		// Overriding with an empty body leaves the delivery table without a new-order action,
		// unlike the sale table above; the reminder and intake tables do the same.
		sale.add(new OrderTablePage<>(Delivery.$) {
			@Override
			public void addNewOrderAction(ActionGroup actions) {
			}
		});
		sale.add(new InvoiceTablePage());
		sale.add(new OrderTablePage<>(Reminder.$) {
			@Override
			protected Collection<Object> getAdditionalColumns() {
				// Reminders show their dunning level and value as extra columns next to the
				// default ones.
				return List.of(OrderView.$.dunningLevel, OrderView.$.value);
			}

			@Override
			public void addNewOrderAction(ActionGroup actions) {
			}
		});

		ActionGroup purchase = new ActionGroup(Resources.getString("purchase"));
		// The top-level entry and the purchase table's new-order action each get their own
		// PurchaseEditor instance, whereas the sale side shares one menu.
		purchase.add(new PurchaseEditor());
		purchase.add(new OrderTablePage<>(Purchase.$) {
			@Override
			public void addNewOrderAction(ActionGroup actions) {
				actions.add(new PurchaseEditor());
			}
		});
		purchase.add(new OrderTablePage<>(Intake.$) {
			@Override
			public void addNewOrderAction(ActionGroup actions) {
			}
		});
		purchase.add(new BillTablePage());

		ActionGroup finance = new ActionGroup(Resources.getString("finance"));
		finance.add(new BalanceReportPage());
		finance.add(new AccountTablePage());

		ActionGroup masterData = new ActionGroup(Resources.getString("masterData"));
		masterData.add(new SimpleTableEditorPage<Article>() {
			@Override
			public String getTitle() {
				// An anonymous class has no simple name to look its title up by.
				return Resources.getString("Article");
			}

			@Override
			protected List<Article> load() {
				// All articles are loaded without a filter or paging.
				return Backend.find(Article.class, By.ALL);
			}

			@Override
			protected Object[] getColumns() {
				return new Object[] { Article.$.number, Article.$.name, Article.$.price };
			}

			@Override
			protected Article createObject() {
				// The form writes type, stockable etc. into the article base, so it must exist.
				Article article = new Article();
				article.articleBase = new ArticleBase();
				return article;
			}

			@Override
			protected Article save(Article article) {
				// The article base holds the stock properties of the article: it carries the
				// article's number and name and is saved on its own, since saving the article
				// does not write into it.
				article.articleBase.number = article.number;
				article.articleBase.name = article.name;
				if (article.articleBase.id != null) {
					Backend.update(article.articleBase);
				} else {
					// insert returns only the id, so the base is read back; the article then
					// refers to a stored base with its id before super.save writes the article
					// itself.
					article.articleBase = Backend.read(ArticleBase.class, Backend.insert(article.articleBase));
				}
				return super.save(article);
			}

			@Override
			protected Form<Article> createForm(boolean editable, boolean newObject) {
				// Two columns per line; the article base's fields are edited through nested keys
				// on the article.
				Form<Article> form = new Form<>(editable, 2);
				form.line(Article.$.number, Article.$.name);
				form.line(Article.$.price, Article.$.vat);
				form.line(Article.$.articleBase.type, Article.$.articleBase.stockable);
				form.line(Article.$.articleBase.charges, Article.$.articleBase.serialNumberHandling);
				return form;
			}
		});
		// Stocks need no createObject override, as all their fields sit on the stock itself.
		masterData.add(new SimpleTableEditorPage<Stock>() {
			@Override
			public String getTitle() {
				return Resources.getString("Stock");
			}

			@Override
			protected List<Stock> load() {
				return Backend.find(Stock.class, By.ALL);
			}

			@Override
			protected Object[] getColumns() {
				return new Object[] { Stock.$.name, Stock.$.type, Stock.$.active };
			}

			@Override
			protected Form<Stock> createForm(boolean editable, boolean newObject) {
				Form<Stock> form = new Form<>(editable, 2);
				form.line(Stock.$.name, Stock.$.type);
				form.line(Stock.$.active);
				return form;
			}
		});

		// The groups appear in the navigation in this order.
		return List.of(sale, purchase, finance, masterData);
	}

	/**
	 * Settings, VAT rates, one department with the first user, the number ranges, one stock and
	 * the chart of accounts with its bank accounts.
	 */
	public static class InitialDataTransaction implements Transaction<Void> {
		private static final long serialVersionUID = 1L;

		@Override
		public Void execute() {
			// The first rate is kept because it becomes the default VAT of the settings; the other
			// two are only stored.
			Vat normal = vat("Normalsatz", "8.1", "7.7");
			vat("Reduzierter Satz", "2.6", "2.5");
			vat("Sondersatz", "3.8", "3.7");

			Settings settings = new Settings();
			// Settings always uses the fixed id Settings.ID, so there is a single settings row.
			settings.id = Settings.ID;
			settings.currency = "CHF";
			settings.country = "CH";
			settings.centRounding = Settings.CentRounding.cent5;
			settings.rounding = Settings.Rounding.mathematical;
			settings.defaultVatType = VatType.included;
			settings.defaultVat = normal;
			settings.saleCreateInvoice = true;
			settings.saleCreateStatus = Settings.CreateStatus.proposeOpen;
			settings.purchaseCreateStatus = Settings.CreateStatus.proposeOpen;
			insert(settings);

			Department department = new Department();
			department.name = "Hauptsitz";
			Object departmentId = insert(department);
			User user = new User();
			user.name = "Admin";
			// The department is read back by the id insert returned, so the user's list holds the
			// stored department.
			user.departments.add(read(Department.class, departmentId));
			insert(user);

			// Each number type gets a counter row with the default nextNumber;
			// NextNumberTransaction takes the first row of a type and fails when there is none.
			for (Numbering.NumberType type : Numbering.NumberType.values()) {
				Numbering numbering = new Numbering();
				numbering.type = type;
				insert(numbering);
			}

			Stock stock = new Stock();
			stock.name = "Lager";
			stock.type = Stock.StockType.stock;
			insert(stock);

			// Accounts must exist before the bank accounts, because bankAccount looks up an
			// account by its number.
			new InitializeAccountsTransaction(1).execute();
			// 1020 is flagged as the invoice account, 1030 is not.
			bankAccount(1020, true);
			bankAccount(1030, false);
			return null;
		}

		/**
		 * Returns the stored VAT read back, so settings.defaultVat refers to a row with its id.
		 */
		private Vat vat(String name, String percent, String previousPercent) {
			Vat vat = new Vat();
			vat.name = name;
			vat.percent = new BigDecimal(percent);
			vat.previousPercent = new BigDecimal(previousPercent);
			vat.changeYear = 2024;
			return read(Vat.class, insert(vat));
		}

		private void bankAccount(int number, boolean invoiceAccount) {
			BankAccount bankAccount = new BankAccount();
			// A bank account takes the id of the account with that number, which makes it an
			// extension of that account row.
			bankAccount.id = Account.get(number).id;
			bankAccount.invoiceAccount = invoiceAccount;
			insert(bankAccount);
		}
	}

	public static void main(String... args) {
		WebServer.start(new Lisheane());
	}
}
