/*
 * Formats log text with a "[Class.method]" prefix that names the calling code, and writes it under
 * one fixed tag at debug, info or warn level. Each level method calls buildMessage from the same
 * stack depth, so the fixed index used there lands on the code that called the level method.
 */
package app.log;

import android.util.Log;

public class LogHelper
{
    // -------------------------------------------------------------------------------------------------
    // 메소드
    // -------------------------------------------------------------------------------------------------

    /**
     * 디버그 로그
     */
    public static void debug( String message )
    {
        String report = buildMessage( message );

        Log.d( "APPLOG", report );
    }

    /**
     * 정보 로그
     */
    public static void info( String message )
    {
        String report = buildMessage( message );

        Log.i( "APPLOG", report );
    }

    /**
     * 워닝 로그
     */
    public static void warn( String message )
    {
        String report = buildMessage( message );

        Log.w( "APPLOG", report );
    }

    // -------------------------------------------------------------------------------------------------
    // 기타 메소드
    // -------------------------------------------------------------------------------------------------

    /**
     * 메시지 생성
     */
    public static String buildMessage( String message )
    {
        String caller = "<unknown>";
        // Frame 0 is buildMessage and frame 1 is the level method, such as debug, so starting at
        // index 2 reaches the method that asked for the log; when buildMessage is called directly,
        // index 2 is one frame further up.
        StackTraceElement[] trace = ( new Throwable() ).fillInStackTrace().getStackTrace();

        for ( int i = 2; i < trace.length; i++ )
        {
            Class<?> clazz = trace[ i ].getClass();

            if ( ! clazz.equals( LogHelper.class ) )
            {
                String callingClass = trace[ i ].getClassName();
                // Strips the package and then any outer class, for example "app.web.Outer$Inner"
                // becomes "Outer$Inner" and then "Inner".
                callingClass = callingClass.substring( callingClass.lastIndexOf( '.' ) + 1 );
                callingClass = callingClass.substring( callingClass.lastIndexOf( '$' ) + 1 );

                caller = callingClass + "." + trace[ i ].getMethodName();

                break;
            }
        }

        StringBuilder builder = new StringBuilder();

        builder.append( "[" );
        builder.append( caller );
        // A null message gives "[Caller.method] <<<" with no text, otherwise "[Caller.method] >>>
        // text".
        builder.append( message != null ? "] >>> " + message : "] <<<" );

        return builder.toString();
    }
}
