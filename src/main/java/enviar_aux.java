/*
 * Sends files to a server through the native library in Principal.ted_lib and runs an
 * identification exchange on top of that transfer. The exchange writes IDENTIF.TXT with the local
 * parameters version and transmits it. It then reads the receipt file whose name TransmiteArquivo
 * left in the static ArquivoRecibo, stores the server's version fields in statics, and may replace
 * and reload the parameters file. Transfer result codes are turned into user messages and a
 * severity. Callers read the instance field MsgErro after a nonzero return.
 */
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;

public class enviar_aux
{
  private static final String svn_id = "Exemplo Sistemas. $Id: enviar_aux.java 5128 2014-01-16 07:22:04Z admin $";


  public static String UltimaVersao;
  public static String TrocarVersao;
  public static String UltimaVersaoPermitida;
  public boolean    Eh_SincParametros;
  public String     MsgErro;
  public static String ArquivoRecibo;


  /**
   * Returns 0 on success. It returns 1 on any local file, receipt, or parameters failure, or when
   * the receipt has no parameters version. For a failed transfer it returns ObterGravidadeErro of
   * the transfer code. When reading the receipt fails, MsgErro keeps the "ao tentar abrir" text
   * set just before.
   */
  public int TransmiteIdentificacao(String Maquina, String UF_TedServer, String SenhaTedServer) throws UnsupportedEncodingException
  {
    byte[] MsgErroExterno = new byte[Global.TamMsgErro];
    int    resultado = 0;

    Principal.ted_lib.EventoLog(3, "TransmiteIdentificacao("+Maquina+")");

    /*
     * Criar o arquivo IDENTIF.TXT
     */

    String NomeArquivo = ted_client.NomeDiretorioTrabalho+File.separator+"IDENTIF.TXT";
    MsgErro = "ao tentar abrir "+NomeArquivo;
    BufferedWriter Output;
    try
    {
      Output = new BufferedWriter(new FileWriter(NomeArquivo));
    }
    catch (IOException e1)
    {
      MsgErro = "Não conseguiu criar "+NomeArquivo+". Deu erro: "+e1.getMessage();
      Principal.ted_lib.EventoLog(3, "  retorno TransmiteIdentificacao: ERRO_PERMANENTE)");
      return 1;
    }

    //
    // Transformar a versao dos parametros locais em um numero
    //
    String  auxiliar = parametros.Maior_VersaoParametros+"."+parametros.Menor_VersaoParametros+"."+parametros.Revisao_VersaoParametros;
    // Folds the dotted version into an int by doubling and adding each char code. For "1.0.2" the
    // steps are 49, 144, 336, 718, then 1486.
    int     valor = 0;
    for (int i = 0; i < auxiliar.length(); i++)
    {
      valor = valor*2 + auxiliar.charAt(i);
    }
    
    try
    {
      // The file holds one line with no newline. For "1.0.2" it is "Versao;1486;1.0.2".
      Output.write("Versao;"+valor+";"+auxiliar);
      Output.close();
    }
    catch (IOException e1)
    {
      MsgErro = "Não conseguiu gravar em "+NomeArquivo+". Deu erro: "+e1.getMessage();
      Principal.ted_lib.EventoLog(3, "  retorno TransmiteIdentificacao: "+MsgErro+")");
      return 1;
    }
    
    // A 0 result means TransmiteArquivo has just set ArquivoRecibo, which the next block joins
    // with the working directory to read the reply.
    resultado = enviar_aux.TransmiteArquivo(Maquina, UF_TedServer, SenhaTedServer, NomeArquivo);
    if (resultado == 0)
    {
      /*
       * Trabalha na resposta
       */
      String NomeArquivoRecibo = ted_client.NomeDiretorioTrabalho+File.separator+ArquivoRecibo;
      MsgErro = "ao tentar abrir "+NomeArquivoRecibo;
      BufferedReader Input;
      String Buf;
      try
      {
        Input = new BufferedReader(new FileReader(NomeArquivoRecibo));
        // An empty receipt is treated like a read error: ready() is false, so the method closes
        // the file and returns 1. Only the first line is used.
        if (!Input.ready())
        {
          Input.close();
          throw new IOException();
        }

        Buf = Input.readLine();
        
        Input.close();
      }
      catch (IOException e)
      {
        Principal.ted_lib.EventoLog(3, "  Deu erro: "+e.getMessage());
        Principal.ted_lib.EventoLog(3, "  retorno TransmiteIdentificacao: ERRO_PERMANENTE");
        return 1;
      }
      // Field 0 is ignored, fields 1 to 3 go into the statics, and field 4, if present, is the
      // server's parameters version. For example "a;b;c;d;e" stores b, c, d and checks e. A line
      // with fewer than four fields throws ArrayIndexOutOfBoundsException out of this method.
      String[] campo = Buf.split(";");
      UltimaVersao = campo[1];
      TrocarVersao = campo[2];
      UltimaVersaoPermitida = campo[3];
      if (campo.length > 4)
      {
        /*
         * Obter e trocar o arquivo de parametros, caso necessario
         */
        String  NovaVersaoParametros = campo[4];
        
        // Only a negative result replaces the parameters. Zero or positive keeps the current file
        // and still returns 0.
        if (parametros.TestarVersaoParametros(NovaVersaoParametros) < 0)
        {
          /*
           * Deve ter os parametros trocados
           */
          resultado = Principal.ted_lib.ReceberNovosParametros(NomeArquivoRecibo, Global.DiretorioCorrente
              + File.separator + Global.NomeArquivoParametros, MsgErroExterno, Global.TamMsgErro);
          if (resultado != 0)
          {
            MsgErro = diversos.ByteToString(MsgErroExterno);
            Principal.ted_lib.EventoLog(3, "  retorno TransmiteIdentificacao: "+MsgErro+")");
            return 1;
          }
          // The file is reloaded so the in-memory parameters match what was just written. If
          // reloading fails, the message comes from parametros.MsgErro.
          if (!parametros.LerParametro(Global.DiretorioCorrente + File.separator+Global.NomeArquivoParametros))
          {
            /*
             * Deu algum problema no arquivo de parametros em disco, apesar de
             * ter sido recebido um bom
             */
            MsgErro = parametros.MsgErro;
            Principal.ted_lib.EventoLog(3, "  retorno TransmiteIdentificacao: "+MsgErro+")");
            return 1;
          }
        }
        Principal.ted_lib.EventoLog(3, "  retorno TransmiteIdentificacao: ERRO_NULO)");
        return 0;
      }
      else
      {
        MsgErro = "Não recebeu a versão do arquivo de parâmetros do sistema SERVIDOR.";
        Principal.ted_lib.EventoLog(3, "  retorno TransmiteIdentificacao: "+MsgErro);
        return 1;
      }
    }
    else
    {
      // The caller gets a severity rather than the raw code: 3 for the codes ObterGravidadeErro
      // lists and 1 for all others.
      MsgErro = ObterMsgErro(resultado);
      Principal.ted_lib.EventoLog(3, "  retorno TransmiteIdentificacao: "+MsgErro+")");
      return ObterGravidadeErro(resultado);
    }
  }

  /**
   * Returns the native m_spd_clnt code unchanged. Only on 0 does it store the receipt file name in
   * the static ArquivoRecibo, which is shared with TransmiteIdentificacao.
   */
  public static int TransmiteArquivo(String Maquina, String UF_TedServer, String SenhaTedServer, String NomeArquivoCompleto) throws UnsupportedEncodingException
  {
    byte[] recibo = new byte[1000];
    byte[] SenhaTedServerInterno = new byte[20];
    byte[] MsgErro = new byte[Global.TamMsgErro];
    String id_ted = null;
    byte[] NomeUsuario = new byte[100];
    byte[] NomeComputador = new byte[100];
    byte[] NomeSistemaOperacional = new byte[100];
    byte[] NumeroDeSerieDiscoTED = new byte[100];

    Principal.ted_lib.EventoLog(3, "TransmiteArquivo("+Maquina+", "+NomeArquivoCompleto+")");

    // Obter as informacoes adicionais
    if (Principal.ted_lib.InformacoesAdicionais(
        NomeUsuario, NomeUsuario.length,
        NomeComputador, NomeComputador.length,
        NomeSistemaOperacional, NomeSistemaOperacional.length,
        NumeroDeSerieDiscoTED, NumeroDeSerieDiscoTED.length,
        MsgErro, Global.TamMsgErro) == 0)
    {
      id_ted = diversos.ByteToString(NumeroDeSerieDiscoTED);
    }

    String versao_ted = Global.Maior_TED+"."+Global.Menor_TED+"."+Global.Revisao_TED;
    // The native call takes the directory and bare name separately. For a path with no directory
    // part, getParent returns null.
    String NomeDiretorio = (new File(NomeArquivoCompleto)).getParent();
    String NomeArquivo = (new File(NomeArquivoCompleto)).getName();

    // An empty password is sent as 20 zero bytes. A non-empty one replaces the array with its
    // bytes in the platform default charset, at its own length.
    Arrays.fill(SenhaTedServerInterno, (byte) 0);
    if (!SenhaTedServer.equals(""))
    {
      SenhaTedServerInterno = SenhaTedServer.getBytes();
    }

    int resultado = Principal.ted_lib.m_spd_clnt
        (
            Maquina,
            UF_TedServer,
            SenhaTedServerInterno,
            id_ted,
            versao_ted,
            NomeDiretorio,
            NomeArquivo,
            recibo, recibo.length
        );
    if (resultado == 0)
    {
      // The receipt buffer holds a NUL-terminated file name, which callers join with
      // ted_client.NomeDiretorioTrabalho.
      ArquivoRecibo = diversos.ByteToString(recibo);
      Principal.ted_lib.EventoLog(3, "  retorno TransmiteArquivo: 0");
      return 0;
    }
    Principal.ted_lib.EventoLog(3, "  retorno TransmiteArquivo: "+resultado);
    return resultado;
  }

  /**
   * Codes 15, 16, 17, 21 and 33 map to 3, and every other code, including unknown ones, maps to 1.
   * For example 16 gives 3 and 22 gives 1.
   */
  public static int ObterGravidadeErro(int valor)
  {
    switch(valor)
    {
      case  15: // Fim de tempo (deu timeout enquanto tentava conectar)
      case  16: // Servidor ocupado (Conexão recusada)
      case  17: // Conexão zerou (CONNRESET)
      case  21:
      case  33: return 3;
      default : return 1;
    }
  }

  /**
   * Several texts depend on global state (Internet.EhDialUp, Enviar.InfoUpload.EhSSL and the SOCKS
   * settings), so the same code can yield different messages.
   */
  public static String ObterMsgErro(int valor)
  {
    String msg;

    switch(valor)
    {
      case   2:
        msg = "Autenticação não aceita no sistema SERVIDOR versão 1.";
        break;
      case   3: msg = "Autenticação não aceita no sistema SERVIDOR.\nInstale uma versão mais atualizada do TED.";
        break;
      case   4:
        if (Internet.EhDialUp)
          msg = "Autenticação não aceita no sistema SERVIDOR.\nAcessou incorretamente um outro SERVIDOR.\nVerifique as configurações de DNS desta máquina e tente novamente.";
        else
          msg = "Autenticação não aceita no sistema SERVIDOR.\nAcessou incorretamente um outro SERVIDOR.\nVerifique as configurações de gateway e DNS desta máquina e tente novamente.";
        break;
      case   5: msg = "Autenticação não aceita no sistema SERVIDOR.\nAtualize o arquivo de parametros selecionando a página Sobre e clicando em Atualizar.";
        break;
      case  15:
        msg = "Fim de tempo no TCP/IP.\nTente novamente.";
        break;
      case  16:
        msg = "Conexão recusada no sistema SERVIDOR.\nTente novamente mais tarde.";
        break;
      case  17:
        msg = "Caiu a conexão TCP/IP.\nTente novamente.";
        break;
      case  18: msg = "Remetente não está autorizado a enviar este documento.\nVerifique sua autorização junto ao órgão competente.";
        break;
      case  19:
        if (Enviar.InfoUpload.EhSSL)
          msg = "Este Certificado Digital não está autorizado.\nTroque o Certificado Digital e tente novamente.";
        else
          msg = "Código do Remetente ou Senha inválido.\nVerifique seu código e senha e tente novamente.";
        break;
      case  20:
        if (Internet.EhDialUp)
          msg = "Problemas no funcionamento do TCP/IP.\nVerifique as configurações desta máquina.";
        else
          msg = "Problemas no funcionamento do TCP/IP.\nVerifique as configurações da rede local e/ou do firewall.\nA porta 8017 deve estar liberada para a internet.";
        break;
      case  21:
        if (Internet.EhDialUp)
          msg = "Não conseguiu obter o IP do sistema SERVIDOR.\nVerifique as configurações de DNS desta máquina e tente novamente.";
        else
          msg = "Não conseguiu obter o IP do sistema SERVIDOR\nVerifique as configurações de gateway e DNS desta máquina e tente novamente.";
        break;
      case  22:
        if (Internet.EhDialUp)
          msg = "Não conseguiu se conectar com o sistema SERVIDOR.\nVerifique as configurações desta máquina.";
        else
          if (!form_cfg_socks.EnderecoServidorSOCKS.equals(""))
            msg = "Não conseguiu se conectar com o sistema SERVIDOR.\nVerifique as configurações da rede local e/ou do firewall e/ou do servidor SOCKS.\nA porta " + form_cfg_socks.PortaServidorSOCKS + " deve estar liberada para acessar o servidor SOCKS no endereço " + form_cfg_socks.EnderecoServidorSOCKS + ".\n" +
                  "Revise as configurações de acesso à Internet através do Servidor SOCKS feitas no TED.\n" +
                  "Contate a SEFAZ de destino caso persistir o problema.";
          else
            msg = "Não conseguiu se conectar com o sistema SERVIDOR.\nVerifique as configurações da rede local e/ou do firewall.\nA porta 8017 deve estar liberada para a internet.\nContate a SEFAZ de destino caso persistir o problema.";
          break;
      case  23:
        msg = "Não conseguiu acesso ao arquivo a ser enviado.";
        break;
      case  24:
        msg = "Não conseguiu ler o arquivo a ser enviado.";
        break;
      case  25: msg = "Erro interno. Verifique se existe nova versão do TED e instale-a.";
        break;
      case  26: msg = "Sistema SERVIDOR não aceitou a transmissão.\nTente novamente mais tarde.";
        break;
      case  27: msg = "Não conseguiu criar o arquivo de comprovante.";
        break;
      case  28: msg = "Transferência do arquivo a ser enviado foi incompleta.";
        break;
      case  29: msg = "Erro de gravação no arquivo de comprovante.";
        break;
      case  30: msg = "Gravação incompleta no arquivo de comprovante.";
        break;
      case  31: msg = "Erro de leitura no arquivo a ser enviado.";
        break;
      case  32: msg = "Leitura incompleta no arquivo a ser enviado.";
        break;
      case  33:
        msg = "O sistema SERVIDOR está com muitas ligações.\nTente novamente mais tarde.";
        break;
      case  50:
        msg = "Erro interno no sistema SERVIDOR.\nTente novamente mais tarde.";
        break;
      case  51:
        msg = "O sistema SERVIDOR não reconheceu o arquivo enviado.";
        break;
      case  99:
        byte[] MsgServidor = new byte[1000];
        // Code 99 carries the server's own text, which is fetched from the native library instead
        // of a fixed message.
        Principal.ted_lib.ObterMsgErroServidor(MsgServidor, MsgServidor.length);
        msg = diversos.ByteToString(MsgServidor);
        // Each CR becomes LF, so "A\r\nB" turns into "A\n\nB".
        msg = msg.replace('\r', '\n');
        break;
      case 100:
        msg = "O programa está ocupado na transmissão de outro arquivo.";
        break;
      case 101:
        msg = "Falta de recursos de sistema.";
        break;
      default:
        // Unknown codes keep their number in the text. For example 40 gives "Erro desconhecido.
        // (40). Atualize o TED!".
        msg = "Erro desconhecido. (" + valor + "). Atualize o TED!";
        break;
    }
    return msg;
  }

}
