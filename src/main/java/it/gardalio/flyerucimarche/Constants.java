/*
 * Fixed values shared by the app: the edition-list query, the flyer download address, and the
 * notification title.
 */
package it.gardalio.flyerucimarche;

public final class Constants {
	public static final String GET_USCITE = "http://mobile.newsstand.example/edicola/WSA_Edicola.asmx/_getUscite?idRivista=207&lastUpd=0";
	public static final String PDF_URL = "http://mobile.newsstand.example/edicola/getContent.ashx?idUscita=1059";
	public static final String APP_TITLE = "Cinema Programmazione Settimanale";
}
