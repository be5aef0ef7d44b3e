package app.async;

/**
 * Stand-in for the licence server, which can't be had: it refuses every check.
 */
public final class LicenseServer
{
    public static boolean check(String address, String request)
    {
        return false;
    }
}
