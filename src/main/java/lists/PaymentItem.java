/*
 * Plain fields of one payment; dates come both as numbers and as display strings, prices in whole
 * roubles.
 */
package lists;

/**
 * One payment, as ListPaymentsActivity reads it from the server.
 */
public class PaymentItem {
    public int id;
    public long quanExpiredDate, datePayment;
    public String quanExpiredDateStr, name, datePaymentStr;
    public int fullDayQuan, fullQuan, priceRur, quanProvided, serviceId;
    public int availableDayQuan, availableQuan;
}
