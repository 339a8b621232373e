public class form_cfg_socks
{
  /**
   * SOCKS server used to reach the Internet. Empty: no SOCKS server is set.
   */
  public static String EnderecoServidorSOCKS = "";
  public static int PortaServidorSOCKS = 1080;
}
