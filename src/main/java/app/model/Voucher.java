package app.model;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import app.data.SessionStore;

/**
 * A voucher of the catalogue: what is bought, from which product and provider, at what price.
 * Type 0 is delivered to a phone or customer id; other types are shipped goods.
 */
public class Voucher
{
    private int id;
    private String name;
    private String productName;
    private int providerId;
    private String providerName;
    private int type;
    private int price;
    private String priceStr;
    private int status;
    private int minQuantity;
    private int maxQuantity;
    private String url;
    private String altCustomerId;
    private String altPhone;

    /**
     * Reads a voucher as the API sends it; the optional fields are url, the quantity range (1 to
     * 1 when absent) and the alternate identifiers (null when absent).
     */
    public static Voucher fromJson(Context context, JSONObject json) throws JSONException
    {
        Voucher voucher = new Voucher();
        voucher.id = json.getInt("id");
        voucher.name = json.getString("name");
        voucher.productName = json.getString("product");
        voucher.providerId = json.getInt("provider_id");
        voucher.providerName = json.getString("provider");
        voucher.type = json.getInt("type");
        voucher.price = json.getInt("price");
        voucher.priceStr = SessionStore.getInstance(context).formatPrice(voucher.price);
        voucher.status = json.getInt("status");
        voucher.minQuantity = json.optInt("min_quantity", 1);
        voucher.maxQuantity = json.optInt("max_quantity", 1);
        voucher.url = json.optString("url", "");
        voucher.altCustomerId = json.isNull("alt_customer_id") ? null : json.getString("alt_customer_id");
        voucher.altPhone = json.isNull("alt_phone") ? null : json.getString("alt_phone");
        return voucher;
    }

    public int getId()
    {
        return id;
    }

    public String getName()
    {
        return name;
    }

    /** The key of the voucher's product (Product.getKey). */
    public String getProductName()
    {
        return productName;
    }

    public int getProviderId()
    {
        return providerId;
    }

    public String getProviderName()
    {
        return providerName;
    }

    public int getType()
    {
        return type;
    }

    public int getPrice()
    {
        return price;
    }

    public String getPriceStr()
    {
        return priceStr;
    }

    /** 1 when the voucher can be bought now. */
    public int getStatus()
    {
        return status;
    }

    public int getMinQuantity()
    {
        return minQuantity;
    }

    public int getMaxQuantity()
    {
        return maxQuantity;
    }

    public String getUrl()
    {
        return url;
    }

    public String getAltCustomerId()
    {
        return altCustomerId;
    }

    public String getAltPhone()
    {
        return altPhone;
    }
}
