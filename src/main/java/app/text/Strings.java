package app.text;

/**
 * Text helpers.
 */
public class Strings
{
    /** Joins the values with the separator between them: {"a", "b"} and "," give "a,b". */
    public static String join(String[] values, String separator)
    {
        StringBuilder joined = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            if (i > 0) joined.append(separator);
            joined.append(values[i]);
        }
        return joined.toString();
    }
}
