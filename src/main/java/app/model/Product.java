package app.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A product of the catalogue (pulsa, PLN, ...): its labels for the order sheet, which identifiers
 * an order of it needs and the payment methods it takes.
 */
public class Product
{
    private String key;
    private String code;
    private String name;
    private String productLabel;
    private String providerLabel;
    private String voucherLabel;
    private String customerIdLabel;
    private boolean phoneRequired;
    private List<String> paymentKeys;

    /**
     * Reads a product as the app stores it; without customer_id_label no customer id is asked,
     * without payment_keys every payment method is taken.
     */
    public static Product fromJson(JSONObject json) throws JSONException
    {
        Product product = new Product();
        product.key = json.getString("key");
        product.code = json.getString("code");
        product.name = json.getString("name");
        product.productLabel = json.getString("product_label");
        product.providerLabel = json.getString("provider_label");
        product.voucherLabel = json.getString("voucher_label");
        product.customerIdLabel = json.isNull("customer_id_label") ? null : json.getString("customer_id_label");
        product.phoneRequired = json.getBoolean("phone_required");
        if (!json.isNull("payment_keys")) {
            JSONArray keys = json.getJSONArray("payment_keys");
            product.paymentKeys = new ArrayList<>();
            for (int i = 0; i < keys.length(); i++) {
                product.paymentKeys.add(keys.getString(i));
            }
        }
        return product;
    }

    /** The product's key, which vouchers name as their product. */
    public String getKey()
    {
        return key;
    }

    public String getCode()
    {
        return code;
    }

    public String getName()
    {
        return name;
    }

    public String getProductLabel()
    {
        return productLabel;
    }

    public String getProviderLabel()
    {
        return providerLabel;
    }

    public String getVoucherLabel()
    {
        return voucherLabel;
    }

    public String getCustomerIdLabel()
    {
        return customerIdLabel;
    }

    public boolean isPhoneRequired()
    {
        return phoneRequired;
    }

    public List<String> getPaymentKeys()
    {
        return paymentKeys;
    }
}
