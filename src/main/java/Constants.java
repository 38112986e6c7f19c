/**
 * Groups private static string keys, a device model, service code, SMS number, default index, and
 * two-row text and index tables whose rows are not allocated.
 */
public class Constants {
   private static String[][] primaryTexts = new String[2][];
   private static String[][] secondaryTexts = new String[2][];
   private static String frKey = "Fr";
   private static String secKey = "Sec";
   private static String deviceModel = "N7610";
   private static String serviceCode = "299";
   private static String smsNumber = "10660000001";
   private static String idxKey = "Idx";
   private static String defaultIndex = "0";
   private static int[][] indexTable = new int[2][];
}
