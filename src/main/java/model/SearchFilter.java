package model;

/**
 * The transaction search shared by every tab: product key and name, customer number and a date
 * range (dd-MM-yyyy). An absent value is kept as an empty string.
 */
public class SearchFilter
{
    private String key = "";
    private String name = "";
    private String sid = "";
    private String fromDate = "";
    private String toDate = "";

    private static String orEmpty(String value)
    {
        return value == null ? "" : value;
    }

    public String getKey()
    {
        return key;
    }

    public void setKey(String key)
    {
        this.key = orEmpty(key);
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = orEmpty(name);
    }

    public String getSid()
    {
        return sid;
    }

    public void setSid(String sid)
    {
        this.sid = orEmpty(sid);
    }

    public String getFromDate()
    {
        return fromDate;
    }

    public void setFromDate(String fromDate)
    {
        this.fromDate = orEmpty(fromDate);
    }

    public String getToDate()
    {
        return toDate;
    }

    public void setToDate(String toDate)
    {
        this.toDate = orEmpty(toDate);
    }
}
