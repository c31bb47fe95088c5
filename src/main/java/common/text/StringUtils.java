/*
 * Joins strings in argument order into one string.
 */
package common.text;

public class StringUtils
{
    /**
     * 문자열을 이어 붙인다. null 은 건너뛴다.
     */
    public static String concat( String... parts )
    {
        StringBuilder builder = new StringBuilder();

        // With no arguments the loop never runs and the result is the empty string.
        for ( String part : parts )
        {
            if ( part != null )
            {
                builder.append( part );
            }
        }

        return builder.toString();
    }
}
