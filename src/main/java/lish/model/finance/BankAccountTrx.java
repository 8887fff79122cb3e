package lish.model.finance;

/**
 * A movement on a bank account as reported by the bank.
 */
public class BankAccountTrx {
}
