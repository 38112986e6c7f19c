/**
 * Formats game, channel, type, product and version ids as comma-separated key:value pairs, counts
 * each report in requestCount and returns what verifySignature gives for a fixed prefix followed
 * by that text.
 */
public class StatsReporter {
   public static int requestCount;
   static Constants connection;
   public static String serverUrl;
   public static int version;

   public static boolean verifySignature(String message, String target) {
      boolean result = true;

      return result;
   }

   public static boolean reportEvent(int gameId, String channelId, int productId, int versionId, int typeId) {
      // Example: arguments 7, "ab", 1, 2, 3 give GID:7,CID:ab,TID:3,PID:1,VID:2.
      StringBuffer buffer = new StringBuffer();
      buffer.append("GID:");
      buffer.append(gameId);
      buffer.append(',');
      buffer.append("CID:");
      buffer.append(channelId);
      buffer.append(',');
      buffer.append("TID:");
      buffer.append(typeId);
      buffer.append(',');
      buffer.append("PID:");
      buffer.append(productId);
      buffer.append(',');
      buffer.append("VID:");
      buffer.append(versionId);
      ++requestCount;
      return verifySignature(new StringBuffer().append("APP_ID_PLACEHOLDER").append(buffer.toString()).toString(), "00000000000");
   }

   static {
      requestCount = 0;
      connection = null;
      serverUrl = "";
      version = 0;

   }
}
