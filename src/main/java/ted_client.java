public class ted_client
{
  /**
   * Work folder under Global.DiretorioCorrente: IDENTIF.TXT, the prepared documents and the
   * receipts are written here. Principal sets it and creates it when missing.
   */
  public static String NomeDiretorioTrabalho;
}
