/**
 * Access to the Internet through a local network. The dial-up modem of the original program is a
 * device and is not rebuilt here: EhDialUp is always false, so the connection is always present
 * and there is nothing to dial or hang up.
 */
public class Internet
{
  public static boolean EhDialUp = false;
  public static int MaxTentativas = 3; // Tentativas de transmissao antes de perguntar ao usuario
  public static int MaxDiscagens = 3;
  public static String StatusDialUp = "";

  /**
   * 0: connection present. The dial-up results (1 to 6) are not produced on a local network.
   */
  public static int EstadoInternet(boolean quer_internet)
  {
    return 0;
  }

  public static void DesconectarInternet()
  {
  }
}
