package app.model;

/**
 * A check of a customer's bill or account before an order: the request section it is asked
 * under (key), the identifier it checks, and the provider and voucher it belongs to.
 */
public class CustomerCheck
{
    private String key;
    private String identifier;
    private int providerId;
    private int voucherId;

    public String getKey()
    {
        return key;
    }

    public void setKey(String key)
    {
        this.key = key;
    }

    public String getIdentifier()
    {
        return identifier;
    }

    public void setIdentifier(String identifier)
    {
        this.identifier = identifier;
    }

    public int getProviderId()
    {
        return providerId;
    }

    public void setProviderId(int providerId)
    {
        this.providerId = providerId;
    }

    public int getVoucherId()
    {
        return voucherId;
    }

    public void setVoucherId(int voucherId)
    {
        this.voucherId = voucherId;
    }
}
