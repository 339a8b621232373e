import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The parameters file (Global.NomeArquivoParametros): one entry a line, fields split by ';'.
 *   Versao;1.0.0
 *   Sefa;<code>;<full name>;<server machine>
 *   Documento;<document type>
 *   DocSefa;<code>;<document type>   (the destination takes this document type)
 */
public class parametros
{
  public static int Maior_VersaoParametros;
  public static int Menor_VersaoParametros;
  public static int Revisao_VersaoParametros;

  public static String MsgErro;

  public static class DadosSefa
  {
    String SEFA;
    String NomeExtenso;
    String Maquina;
  }

  public static class DadosDocSefa
  {
    String SEFA;
    String tipo;
  }

  public static class DadosDocumento
  {
    String tipo;
  }

  public static List<DadosSefa> Sefa = new ArrayList<DadosSefa>();
  public static List<DadosDocSefa> InfoDocSefa = new ArrayList<DadosDocSefa>();
  public static List<DadosDocumento> Documento = new ArrayList<DadosDocumento>();

  /**
   * Reads the whole file and only then replaces the version and the lists. false with MsgErro when
   * the file is missing or malformed, and then nothing is replaced.
   */
  public static boolean LerParametro(String NomeArquivo)
  {
    List<DadosSefa> NovaSefa = new ArrayList<DadosSefa>();
    List<DadosDocSefa> NovaInfoDocSefa = new ArrayList<DadosDocSefa>();
    List<DadosDocumento> NovoDocumento = new ArrayList<DadosDocumento>();
    int[] versao = null;
    int NumLinha = 0;

    try (BufferedReader Input = new BufferedReader(new InputStreamReader(new FileInputStream(NomeArquivo), StandardCharsets.UTF_8)))
    {
      String Linha;
      while ((Linha = Input.readLine()) != null)
      {
        NumLinha++;
        if (Linha.trim().equals(""))
          continue;
        String[] campo = Linha.split(";");
        switch (campo[0])
        {
          case "Versao":
            String[] numero = campo[1].split("\\.");
            versao = new int[] { Integer.parseInt(numero[0]), Integer.parseInt(numero[1]), Integer.parseInt(numero[2]) };
            break;
          case "Sefa":
            DadosSefa s = new DadosSefa();
            s.SEFA = campo[1];
            s.NomeExtenso = campo[2];
            s.Maquina = campo[3];
            NovaSefa.add(s);
            break;
          case "Documento":
            DadosDocumento d = new DadosDocumento();
            d.tipo = campo[1];
            NovoDocumento.add(d);
            break;
          case "DocSefa":
            DadosDocSefa ds = new DadosDocSefa();
            ds.SEFA = campo[1];
            ds.tipo = campo[2];
            NovaInfoDocSefa.add(ds);
            break;
          default:
            throw new IllegalArgumentException(campo[0]);
        }
      }
      if (versao == null)
        throw new IllegalArgumentException("falta a versão");

    }
    catch (java.io.IOException e)
    {
      MsgErro = "Não conseguiu ler o arquivo de parâmetros " + NomeArquivo + ".\n" + e.getMessage();
      return false;
    }
    catch (RuntimeException e)
    {
      MsgErro = "O arquivo de parâmetros " + NomeArquivo + " está com defeito (linha " + NumLinha + ").\nInstale-o novamente.";
      return false;
    }

    Maior_VersaoParametros = versao[0];
    Menor_VersaoParametros = versao[1];
    Revisao_VersaoParametros = versao[2];
    Sefa = NovaSefa;
    InfoDocSefa = NovaInfoDocSefa;
    Documento = NovoDocumento;
    return true;
  }

  /**
   * Returns -1 when the given version "x.y.z" is newer than the loaded parameters, 1 when it is
   * older, and 0 when equal, as diversos.TestarVersaoTED does for the client.
   */
  public static int TestarVersaoParametros(String versao)
  {
    String[] campo = versao.split("\\.");
    int[] carregada = { Maior_VersaoParametros, Menor_VersaoParametros, Revisao_VersaoParametros };

    for (int i = 0; i < carregada.length; i++)
    {
      int valor = Integer.parseInt(campo[i]);
      if (carregada[i] != valor)
        return carregada[i] < valor ? -1 : 1;
    }
    return 0;
  }

  /**
   * Index of the InfoDocSefa entry of destination sefa for document type tipo, or -1 when that
   * destination does not take that type.
   */
  public static int BuscaInfoDocSefa(String sefa, String tipo)
  {
    for (int i = 0; i < InfoDocSefa.size(); i++)
      if (InfoDocSefa.get(i).SEFA.equals(sefa) && InfoDocSefa.get(i).tipo.equals(tipo))
        return i;
    return -1;
  }

  /**
   * Index of destination sefa in Sefa, or -1.
   */
  public static int BuscaSefa(String sefa)
  {
    for (int i = 0; i < Sefa.size(); i++)
      if (Sefa.get(i).SEFA.equals(sefa))
        return i;
    return -1;
  }

  public static String NomeExtensoSefa(int NumSefa)
  {
    return Sefa.get(NumSefa).NomeExtenso;
  }
}
