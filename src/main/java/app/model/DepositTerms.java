package app.model;

import java.util.ArrayList;

/**
 * The terms of a deposit, from the API's deposit_terms: whether deposits are open, the amount's
 * range and multiple, the opening hours of each day and the payment methods with their own limits.
 */
public class DepositTerms
{
    private boolean depositAllowed;
    private long min;
    private long max;
    private long multiple;
    private DepositDays days;
    private ArrayList<PaymentMethod> payments;

    public boolean isDepositAllowed()
    {
        return depositAllowed;
    }

    public void setDepositAllowed(boolean depositAllowed)
    {
        this.depositAllowed = depositAllowed;
    }

    public long getMin()
    {
        return min;
    }

    public void setMin(long min)
    {
        this.min = min;
    }

    public long getMax()
    {
        return max;
    }

    public void setMax(long max)
    {
        this.max = max;
    }

    public long getMultiple()
    {
        return multiple;
    }

    public void setMultiple(long multiple)
    {
        this.multiple = multiple;
    }

    public void setDays(DepositDays days)
    {
        this.days = days;
    }

    public ArrayList<PaymentMethod> getPayments()
    {
        return payments;
    }

    public void setPayments(ArrayList<PaymentMethod> payments)
    {
        this.payments = payments;
    }

    /** The hours deposits are served on each day of the week, as the API words them. */
    public static class DepositDays
    {
        private String sunday;
        private String monday;
        private String tuesday;
        private String wednesday;
        private String thursday;
        private String friday;
        private String saturday;

        public void setSunday(String sunday)
        {
            this.sunday = sunday;
        }

        public void setMonday(String monday)
        {
            this.monday = monday;
        }

        public void setTuesday(String tuesday)
        {
            this.tuesday = tuesday;
        }

        public void setWednesday(String wednesday)
        {
            this.wednesday = wednesday;
        }

        public void setThursday(String thursday)
        {
            this.thursday = thursday;
        }

        public void setFriday(String friday)
        {
            this.friday = friday;
        }

        public void setSaturday(String saturday)
        {
            this.saturday = saturday;
        }
    }
}
