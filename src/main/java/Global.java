/**
 * Holds process-wide settings: the client's own version 5.3.10, which diversos.TestarVersaoTED
 * compares against and enviar_aux.TransmiteArquivo sends; the parameters file name; the native
 * library name; and byte-buffer sizes, such as TamMsgErro for native error messages.
 */
public class Global
{
  private static final String svn_id = "Exemplo Sistemas. $Id: Global.java 5380 2014-06-04 20:45:34Z admin $";

  public static final int Maior_TED = 5;
  public static final int Menor_TED = 3;
  public static final int Revisao_TED = 10;


  public static final String NomeArquivoParametros = "parametros.dat";

  public static String DiretorioCorrente;
  public static String DLL_ted_lib = "libted_lib5.dll";
  public static String Versao_ted_lib = "5, 2, 0, 0";
  public static String VersaoMinimaTEDparaAgendamento = "5.0.0";

  public static int TamMsgErro = 300; // Tamanho da mensagem de erro
  public static int TamBuffer = 400; // Tamanho maximo de um comprovante
  public static int TamAux = 100;
}
