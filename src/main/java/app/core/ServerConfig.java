package app.core;

public abstract class ServerConfig {
    public static String queryInProgressMessage = "Trwa zapytanie do serwera. To może chwilę potrwać...";
    public static String queryErrorMessage = "Podczas zapytania do serwera wystąpił błąd!";
    public static String serverUrl = "http://x.x.x.x/iHMSerwer/iHMSerwer.dll/rest/";
}
