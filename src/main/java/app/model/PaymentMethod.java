/*
 * Plain holder of one payment method whose setters each return the same object, so a caller can
 * build and flag a method in one chained expression; PaymentGroup collects such methods under a
 * heading, and PaymentPickerDialog reads the label, value, description and the enabled and
 * selected flags of each item to draw and lock its rows.
 */
package app.model;

import java.util.ArrayList;

/**
 * A way to pay (the account's balance, a bank transfer, an e-wallet …): its key and label, what
 * the picker shows, whether it can be picked and is picked, and the deposit terms of its own
 * (rate, rounding, minimum, maximum — 0 for no upper limit — and the payment template).
 */
public class PaymentMethod
{
    private String key;
    private String label;
    private String description;
    /**
     * When non-empty, the picker shows it under the label in place of the description.
     */
    private String value;
    /**
     * Starts true, so a method can be picked unless turned off; false greys out its picker row.
     */
    private boolean enabled = true;
    /**
     * Drives only the row's checked mark; nothing here clears it on other methods when one is set.
     */
    private boolean selected;
    private int rate;
    private int round;
    private int min;
    private int max;
    private String template;
    private String logo;

    public String getKey()
    {
        return key;
    }

    public PaymentMethod setKey(String key)
    {
        this.key = key;
        return this;
    }

    public String getLabel()
    {
        return label;
    }

    public PaymentMethod setLabel(String label)
    {
        this.label = label;
        return this;
    }

    public String getDescription()
    {
        return description;
    }

    public PaymentMethod setDescription(String description)
    {
        this.description = description;
        return this;
    }

    public String getValue()
    {
        return value;
    }

    public PaymentMethod setValue(String value)
    {
        this.value = value;
        return this;
    }

    public boolean isEnabled()
    {
        return enabled;
    }

    public PaymentMethod setEnabled(boolean enabled)
    {
        this.enabled = enabled;
        return this;
    }

    public boolean isSelected()
    {
        return selected;
    }

    public PaymentMethod setSelected(boolean selected)
    {
        this.selected = selected;
        return this;
    }

    public PaymentMethod setRate(int rate)
    {
        this.rate = rate;
        return this;
    }

    public PaymentMethod setRound(int round)
    {
        this.round = round;
        return this;
    }

    public int getMin()
    {
        return min;
    }

    public PaymentMethod setMin(int min)
    {
        this.min = min;
        return this;
    }

    public int getMax()
    {
        return max;
    }

    public PaymentMethod setMax(int max)
    {
        this.max = max;
        return this;
    }

    public PaymentMethod setTemplate(String template)
    {
        this.template = template;
        return this;
    }

    public String getLogo()
    {
        return logo;
    }

    public PaymentMethod setLogo(String logo)
    {
        this.logo = logo;
        return this;
    }

    /** The methods shown under one title in the payment picker. */
    public static class PaymentGroup
    {
        /**
         * Empty by default, and the picker adds no header for an empty title.
         */
        private String title = "";
        /**
         * Starts empty so getItems().add works on a new group; setItems stores the given list
         * itself, not a copy, so later changes to that list show in the group.
         */
        private ArrayList<PaymentMethod> items = new ArrayList<>();

        public String getTitle()
        {
            return title;
        }

        public PaymentGroup setTitle(String title)
        {
            this.title = title;
            return this;
        }

        public ArrayList<PaymentMethod> getItems()
        {
            return items;
        }

        public PaymentGroup setItems(ArrayList<PaymentMethod> items)
        {
            this.items = items;
            return this;
        }
    }
}
