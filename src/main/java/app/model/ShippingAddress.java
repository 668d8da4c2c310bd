/*
 * Holds one saved shipping address as plain fields with getters and setters and no logic of its
 * own. Province and city are each kept twice, as a numeric id and as a display name, and nothing
 * here ties the two together.
 */
package app.model;

/**
 * A saved shipping address (a row of the shipping_address table).
 */
public class ShippingAddress
{
    private int id;
    private String name;
    private String phone;
    /**
     * provinceId and province are set separately; setting only one leaves the id and the name
     * describing different places.
     */
    private int provinceId;
    private String province;
    /**
     * Same pairing as for the province: cityId and city are independent fields.
     */
    private int cityId;
    private String city;
    private String postalCode;
    private String address;

    public void setId(int id)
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

    public String getPhone()
    {
        return phone;
    }

    public void setPhone(String phone)
    {
        this.phone = phone;
    }

    public int getProvinceId()
    {
        return provinceId;
    }

    public void setProvinceId(int provinceId)
    {
        this.provinceId = provinceId;
    }

    public String getProvince()
    {
        return province;
    }

    public void setProvince(String province)
    {
        this.province = province;
    }

    public int getCityId()
    {
        return cityId;
    }

    public void setCityId(int cityId)
    {
        this.cityId = cityId;
    }

    public String getCity()
    {
        return city;
    }

    public void setCity(String city)
    {
        this.city = city;
    }

    public String getPostalCode()
    {
        return postalCode;
    }

    public void setPostalCode(String postalCode)
    {
        this.postalCode = postalCode;
    }

    public String getAddress()
    {
        return address;
    }

    public void setAddress(String address)
    {
        this.address = address;
    }
}
