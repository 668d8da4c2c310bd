/*
 * Holds one courier choice, filled field by field through its setters. The cost and the payment
 * amount are kept both as numbers and as text. Only the text forms have getters here, and nothing
 * keeps each number in step with its text.
 */
package app.model;

/**
 * A courier offered for a shipment, with its cost, estimate and the amount to pay with it.
 */
public class Courier
{
    private String id;
    private String name;
    /**
     * The numeric cost, which is written here but never read; getCostStr gives the text that is
     * shown.
     */
    private int cost;
    private String costStr;
    private String estimation;
    /**
     * Like cost, this is only set here; getPaymentAmountStr gives the text that is shown.
     */
    private int paymentAmount;
    private String paymentAmountStr;

    public String getId()
    {
        return id;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public void setCost(int cost)
    {
        this.cost = cost;
    }

    public String getCostStr()
    {
        return costStr;
    }

    public void setCostStr(String costStr)
    {
        this.costStr = costStr;
    }

    public String getEstimation()
    {
        return estimation;
    }

    public void setEstimation(String estimation)
    {
        this.estimation = estimation;
    }

    public void setPaymentAmount(int paymentAmount)
    {
        this.paymentAmount = paymentAmount;
    }

    public String getPaymentAmountStr()
    {
        return paymentAmountStr;
    }

    public void setPaymentAmountStr(String paymentAmountStr)
    {
        this.paymentAmountStr = paymentAmountStr;
    }
}
