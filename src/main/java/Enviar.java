/*
 * Runs the sending of one document in steps. IniciarSessao starts the identification on a worker
 * thread, and ConcluirInicioSecao then checks its result and the allowed program version.
 * PrepararEnvio writes the envelope line and the document into the work folder, and EnviarArq
 * transmits that file on a second worker. VerEstatistica fills the progress fields,
 * TerminaTransmissaoAssincrona turns the result code into a message, and GravarCarimbo copies the
 * receipt. Workers hand back ResultadoIdentificacao, ResultadoEnvio and InfoUpload's volatile
 * fields only while they are still the thread in Trabalhador, and the two result-reading steps
 * need their state to have become TERMINADO.
 */
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Send engine behind form_enviando: the identification (enviar_aux.TransmiteIdentificacao) and the
 * transmission (enviar_aux.TransmiteArquivo) run on a worker thread, and the dialog's timer reads
 * their state from InfoUpload.
 */
public class Enviar
{
  /**
   * States of an identification (UltimoEstadoIdentificacao) and of a transmission
   * (UltimoEstadoCallback).
   */
  public static final int EXECUTANDO = 1;
  /**
   * CANCELADO is set only by PararEnviar, and TERMINADO only by a worker that is still the awaited
   * one; both replace EXECUTANDO.
   */
  public static final int CANCELADO = 2;
  public static final int TERMINADO = 3;
  public static final int ERRO = 4;

  /**
   * Shared between the worker threads and the dialog's timer: the fields a worker writes after it
   * starts are the volatile ones, and the rest are written outside the workers.
   */
  public static class DadosUpload
  {
    public boolean EhSSL;
    public int IndiceDocSefa;
    public String MsgErro = ""; // "" depois de um erro significa cancelamento
    public volatile String Etapa = "";
    public volatile String Status = "";
    public volatile int UltimoEstadoIdentificacao;
    public volatile int UltimoEstadoCallback;
    public int GravidadeErro;
    public String Arquivo; // Documento escolhido pelo usuario
    public String ArquivoParaEncriptar; // Envelope e documento, na pasta de trabalho
    public int NumSefa;
    public long TamanhoArquivo;
    public boolean Conectado;
    public boolean ChamouDLL;
    /**
     * Porcentagem, Velocidade, tempo, tamanho, Transmitido and Conectado are derived only in
     * VerEstatistica.
     */
    public int Porcentagem;
    public int Velocidade;
    public int tempo;
    public long tamanho;
    public long Transmitido;
  }

  public static DadosUpload InfoUpload = new DadosUpload();

  /**
   * One instance serves every session: its MsgErro, set by the identification, is what
   * ConcluirInicioSecao reports.
   */
  private static enviar_aux Identificacao = new enviar_aux();
  /**
   * 0 means success for both results, and any other value is a code; a result is kept only from a
   * worker not dropped by PararEnviar.
   */
  private static volatile int ResultadoIdentificacao;
  private static volatile int ResultadoEnvio;
  /**
   * Wall-clock milliseconds at the start of EnviarArq, the base of InfoUpload.tempo.
   */
  private static long InicioEnvio;
  /**
   * The worker whose end is awaited. PararEnviar drops it, and a dropped worker writes nothing when
   * its native call returns.
   */
  private static volatile Thread Trabalhador;

  /**
   * Label of a state for messages; any other value falls to the default, so 7 gives "estado 7".
   */
  public static String ObterEstado(int estado)
  {
    switch (estado)
    {
      case EXECUTANDO: return "EXECUTANDO";
      case CANCELADO: return "CANCELADO";
      case TERMINADO: return "TERMINADO";
      case ERRO: return "ERRO";
      default: return "estado " + estado;
    }
  }

  /**
   * Looks up the destination of the InfoDocSefa entry at IndiceDocSefa, so that index must be set
   * first. Returns false without starting anything when the destination code is not in Sefa;
   * otherwise it starts the worker and returns true at once, before the identification has an
   * answer.
   */
  public static boolean IniciarSessao()
  {
    int NumSefa = parametros.BuscaSefa(parametros.InfoDocSefa.get(InfoUpload.IndiceDocSefa).SEFA);
    if (NumSefa < 0)
    {
      InfoUpload.MsgErro = "O destino do documento não está no arquivo de parâmetros.";
      return false;
    }
    final parametros.DadosSefa sefa = parametros.Sefa.get(NumSefa);

    InfoUpload.Etapa = "Identificação";
    InfoUpload.Status = "Conectando com " + sefa.NomeExtenso;
    // Set before the worker starts, so the timer never sees a TERMINADO left from an earlier
    // session.
    InfoUpload.UltimoEstadoIdentificacao = EXECUTANDO;
    Trabalhador = new Thread()
    {
      public void run()
      {
        int resultado;
        try
        {
          resultado = Identificacao.TransmiteIdentificacao(sefa.Maquina, sefa.SEFA, "");
        }
        catch (UnsupportedEncodingException e)
        {
          // An encoding failure becomes result 1 with the exception text, so ConcluirInicioSecao
          // reports it like any other failed identification.
          Identificacao.MsgErro = e.getMessage();
          resultado = 1;
        }
        // After PararEnviar, Trabalhador is null or a newer worker, so a late return leaves
        // CANCELADO and any newer results untouched.
        if (Trabalhador == this)
        {
          ResultadoIdentificacao = resultado;
          InfoUpload.UltimoEstadoIdentificacao = TERMINADO;
        }
      }
    };
    Trabalhador.start();
    return true;
  }

  /**
   * Call once UltimoEstadoIdentificacao is TERMINADO. A nonzero result is copied as the severity,
   * together with the message of Identificacao. Only a successful identification reaches the
   * version check, where a negative result from TestarVersaoTED against
   * enviar_aux.UltimaVersaoPermitida rejects this program.
   */
  public static boolean ConcluirInicioSecao()
  {
    if (ResultadoIdentificacao != 0)
    {
      InfoUpload.MsgErro = Identificacao.MsgErro;
      InfoUpload.GravidadeErro = ResultadoIdentificacao;
      return false;
    }
    if (diversos.TestarVersaoTED(enviar_aux.UltimaVersaoPermitida) < 0)
    {
      InfoUpload.MsgErro = "Esta versão do programa (" + Global.Maior_TED + "." + Global.Menor_TED + "." + Global.Revisao_TED
          + ") não é mais aceita pelo sistema SERVIDOR.\nInstale uma versão mais nova (" + enviar_aux.UltimaVersao + ").";
      InfoUpload.GravidadeErro = 4;
      return false;
    }
    return true;
  }

  /**
   * Writes, into the work folder, the envelope line followed by the document. Reservado is never
   * passed true by form_enviando.
   */
  public static boolean PrepararEnvio(boolean Reservado, String arquivo, String sefa_destino, boolean teste, String usuario,
      String senha, String dados_convenio)
  {
    File documento = new File(arquivo);
    InfoUpload.Etapa = "Preparando o documento";
    InfoUpload.Status = documento.getName();
    if (!documento.isFile())
    {
      InfoUpload.MsgErro = "Não encontrou o arquivo do documento " + arquivo + ".";
      return false;
    }
    InfoUpload.Arquivo = arquivo;
    InfoUpload.NumSefa = parametros.BuscaSefa(sefa_destino);
    // Cleared so that VerEstatistica leaves the progress fields alone until EnviarArq starts the
    // native transmission.
    InfoUpload.ChamouDLL = false;

    Envelopes.EnvelopeGENERICO envelope = new Envelopes.EnvelopeGENERICO();
    envelope.CodigoRemetente = usuario;
    envelope.AssinaturaSenha = senha;
    // "1" when sending as a test, "9" otherwise.
    envelope.IndicadorTesteProducao = teste ? "1" : "9";
    envelope.ClasseDocumento = parametros.InfoDocSefa.get(InfoUpload.IndiceDocSefa).tipo;
    // Parent of the absolute file, so a bare relative name still yields its folder.
    envelope.CaminhoArquivo = documento.getAbsoluteFile().getParent();
    envelope.NomeArquivo = documento.getName();
    envelope.AreaReservada = dados_convenio;
    envelope.VersaoTED = Global.Maior_TED + "." + Global.Menor_TED + "." + Global.Revisao_TED;
    envelope.VersaoParametros = parametros.Maior_VersaoParametros + "." + parametros.Menor_VersaoParametros + "."
        + parametros.Revisao_VersaoParametros;

    // Buffers the native call fills, each passed together with its length.
    byte[] NomeUsuario = new byte[100];
    byte[] NomeComputador = new byte[100];
    byte[] NomeSistemaOperacional = new byte[100];
    byte[] NumeroDeSerieDisco = new byte[100];
    byte[] MsgErro = new byte[Global.TamMsgErro];
    // Only a 0 return copies the four texts. On any other return the envelope keeps its own values
    // for them, and a null one is left out of the line below.
    if (Principal.ted_lib.InformacoesAdicionais(NomeUsuario, NomeUsuario.length, NomeComputador, NomeComputador.length,
        NomeSistemaOperacional, NomeSistemaOperacional.length, NumeroDeSerieDisco, NumeroDeSerieDisco.length,
        MsgErro, Global.TamMsgErro) == 0)
    {
      envelope.NomeUsuario = diversos.ByteToString(NomeUsuario);
      envelope.NomeComputador = diversos.ByteToString(NomeComputador);
      envelope.NomeSistemaOperacional = diversos.ByteToString(NomeSistemaOperacional);
      envelope.NumeroDeSerieDiscoTED = diversos.ByteToString(NumeroDeSerieDisco);
    }

    // Linha do envelope: Campo=valor; de cada campo preenchido
    StringBuilder linha = new StringBuilder();
    // Same name as the document, but in the work folder; FileOutputStream truncates any file left
    // there by an earlier send.
    File saida = new File(ted_client.NomeDiretorioTrabalho, documento.getName());
    try (OutputStream Output = new FileOutputStream(saida))
    {
      // Every declared field of EnvelopeGENERICO whose value is not null becomes Name=value;, so a
      // test send carries IndicadorTesteProducao=1;.
      for (Field campo : Envelopes.EnvelopeGENERICO.class.getDeclaredFields())
        if (campo.get(envelope) != null)
          linha.append(campo.getName()).append('=').append(campo.get(envelope)).append(';');
      linha.append('\n');
      // The envelope line is written as ISO-8859-1, and the document bytes follow it unchanged
      // after the newline.
      Output.write(linha.toString().getBytes(StandardCharsets.ISO_8859_1));
      Files.copy(documento.toPath(), Output);
    }
    catch (IOException | IllegalAccessException e)
    {
      InfoUpload.MsgErro = "Não conseguiu preparar o arquivo " + saida + ".\n" + e.getMessage();
      return false;
    }
    // TamanhoArquivo is the size of the prepared file, envelope included, and VerEstatistica
    // reports it as the total.
    InfoUpload.ArquivoParaEncriptar = saida.getPath();
    InfoUpload.TamanhoArquivo = saida.length();
    return true;
  }

  /**
   * Uses the NumSefa set by PrepararEnvio and the file it wrote. Returns true at once; the outcome
   * arrives in ResultadoEnvio when UltimoEstadoCallback becomes TERMINADO.
   */
  public static boolean EnviarArq()
  {
    final parametros.DadosSefa sefa = parametros.Sefa.get(InfoUpload.NumSefa);

    InfoUpload.Etapa = "Transmissão";
    InfoUpload.Status = "Enviando para " + sefa.NomeExtenso;
    // Lets VerEstatistica compute from here on.
    InfoUpload.ChamouDLL = true;
    InicioEnvio = System.currentTimeMillis();
    InfoUpload.UltimoEstadoCallback = EXECUTANDO;
    Trabalhador = new Thread()
    {
      public void run()
      {
        int resultado;
        try
        {
          resultado = enviar_aux.TransmiteArquivo(sefa.Maquina, sefa.SEFA, "", InfoUpload.ArquivoParaEncriptar);
        }
        catch (UnsupportedEncodingException e)
        {
          // An encoding failure becomes code 25, which TerminaTransmissaoAssincrona turns into a
          // message through enviar_aux.
          resultado = 25;
        }
        if (Trabalhador == this)
        {
          ResultadoEnvio = resultado;
          InfoUpload.Etapa = resultado == 0 ? "Transmissão concluída" : "Transmissão";
          InfoUpload.Status = resultado == 0 ? "Recibo recebido." : "A transmissão falhou.";
          InfoUpload.UltimoEstadoCallback = TERMINADO;
        }
      }
    };
    Trabalhador.start();
    return true;
  }

  /**
   * The native call reports no progress: until it returns nothing is counted as sent, and then
   * the whole file is.
   */
  public static void VerEstatistica()
  {
    if (!InfoUpload.ChamouDLL)
      return;
    // Counted as sent only once the worker has finished with result 0; a cancelled or failed send
    // stays at 0 bytes.
    boolean enviou = InfoUpload.UltimoEstadoCallback == TERMINADO && ResultadoEnvio == 0;

    // Whole seconds, truncated: 2999 ms gives 2.
    InfoUpload.tempo = (int) ((System.currentTimeMillis() - InicioEnvio) / 1000);
    InfoUpload.tamanho = InfoUpload.TamanhoArquivo;
    InfoUpload.Transmitido = enviou ? InfoUpload.tamanho : 0;
    InfoUpload.Porcentagem = enviou ? 100 : 0;
    // The divisor is at least one second: 5000 bytes after 0 s gives 5000 B/s, and after 2 s gives
    // 2500 B/s; before the end the speed is always 0.
    InfoUpload.Velocidade = (int) (InfoUpload.Transmitido / Math.max(1, InfoUpload.tempo));
    InfoUpload.Conectado = enviou;
  }

  /**
   * Read after UltimoEstadoCallback is TERMINADO. For a nonzero code, both the message and the
   * severity come from enviar_aux for that code.
   */
  public static boolean TerminaTransmissaoAssincrona()
  {
    if (ResultadoEnvio == 0)
      return true;
    InfoUpload.MsgErro = enviar_aux.ObterMsgErro(ResultadoEnvio);
    InfoUpload.GravidadeErro = enviar_aux.ObterGravidadeErro(ResultadoEnvio);
    return false;
  }

  /**
   * Saves the server's receipt beside the document, as its name plus .REC.
   */
  public static boolean GravarCarimbo()
  {
    // For the document /docs/gia.txt the copy is /docs/gia.txt.REC, replacing an older receipt
    // there.
    File recibo = new File(ted_client.NomeDiretorioTrabalho, enviar_aux.ArquivoRecibo);
    File carimbo = new File(InfoUpload.Arquivo + ".REC");
    try
    {
      Files.copy(recibo.toPath(), carimbo.toPath(), StandardCopyOption.REPLACE_EXISTING);
      return true;
    }
    catch (IOException e)
    {
      String texto;
      try
      {
        // The receipt text is placed ahead of the error so it is not lost when the copy fails; if
        // it can't be read either, only the error remains.
        texto = new String(Files.readAllBytes(recibo.toPath()), StandardCharsets.ISO_8859_1);
      }
      catch (IOException e2)
      {
        texto = "";
      }
      InfoUpload.Etapa = "Recibo";
      InfoUpload.MsgErro = texto + "\nNão conseguiu gravar o recibo em " + carimbo + ".\n" + e.getMessage();
      return false;
    }
  }

  public static void PararEnviar()
  {
    // Dropped first, so that a worker returning from this point on sees it is no longer awaited
    // and writes nothing.
    Trabalhador = null;
    // Only running states change: a TERMINADO state and its result stay as they are.
    if (InfoUpload.UltimoEstadoIdentificacao == EXECUTANDO)
      InfoUpload.UltimoEstadoIdentificacao = CANCELADO;
    if (InfoUpload.UltimoEstadoCallback == EXECUTANDO)
      InfoUpload.UltimoEstadoCallback = CANCELADO;
  }

  /**
   * Uses powers of 1024: 1023 gives "1023 bytes", 1536 gives "1.5 KB" and 3145728 gives "3.0 MB".
   * The decimal mark follows the default locale.
   */
  public static String StringTamanho(long bytes)
  {
    if (bytes < 1024)
      return bytes + " bytes";
    if (bytes < 1024 * 1024)
      return String.format("%.1f KB", bytes / 1024.0);
    return String.format("%.1f MB", bytes / (1024.0 * 1024.0));
  }

  public static String StringTempo(int segundos)
  {
    // Minutes and two-digit seconds: 125 gives "2:05" and 3600 gives "60:00".
    return String.format("%d:%02d", segundos / 60, segundos % 60);
  }

  public static String StringVelocidade(long BytesPorSegundo)
  {
    // 2048 gives "2.0 KB/s".
    return StringTamanho(BytesPorSegundo) + "/s";
  }
}
