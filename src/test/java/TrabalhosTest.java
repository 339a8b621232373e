/*
 * JUnit tests that drive the client's send, parameter-renewal and identification paths against
 * ServidorRecepcao, then check the flags, messages and files each path leaves. The server is
 * started once for the class and stopped after it, and Preparar runs before every test. Each test
 * either configures a job and shows the dialog, or calls the Enviar steps in order, then reads the
 * receipt, the server's recebidos folder or the local parameters file.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The send and renewal jobs, and the server's refusals, against the reception server stand-in.
 */
public class TrabalhosTest
{
  @BeforeClass
  public static void IniciarServidor() throws Exception
  {
    Ambiente.IniciarServidor();
  }

  @AfterClass
  public static void PararServidor() throws Exception
  {
    Ambiente.PararServidor();
  }

  @Before
  public void Preparar() throws Exception
  {
    Ambiente.Preparar();
  }

  @Test(timeout = 60000)
  public void EnviaDocumentoComRecibo() throws Exception
  {
    File documento = Ambiente.Documento("gia.txt", "GIA de teste\n");
    form_enviando.ConfigurarUpload(documento.getPath(), documento.lastModified(), documento.length(), 0, "SC", true, "",
        "1234", "senha", false);
    Ambiente.MostrarDialogo();

    assertTrue(form_enviando.Transmissao_e_Recibo_OK);
    String recibo = Files.readString(new File(documento.getPath() + ".REC").toPath());
    // Protocol 000001 holds only if recebidos is empty before the send, since the server numbers
    // each file as that folder's entry count plus one.
    assertTrue(recibo, recibo.contains("Protocolo: 000001") && recibo.contains("Documento: GIA") && recibo.contains("Remetente: 1234"));
    String recebido = Files.readString(Ambiente.PastaServidor.resolve("recebidos/000001_gia.txt"));
    // The server stores the envelope line, then a newline, then the document bytes, so the saved
    // file starts with the sender field and ends with the document text.
    assertTrue(recebido, recebido.startsWith("CodigoRemetente=1234;") && recebido.endsWith("\nGIA de teste\n"));
  }

  @Test(timeout = 60000)
  public void RenovaParametros() throws Exception
  {
    assertTrue(form_enviando.ConfigurarRenovacaoParametros());
    Ambiente.MostrarDialogo();

    assertTrue(form_enviando.RenovouParametros);
    assertEquals(1, parametros.Revisao_VersaoParametros);
    assertEquals("EFD", parametros.Documento.get(2).tipo);
    // The local parameters file must match the server's parametros.dat exactly.
    assertEquals(Files.readString(Ambiente.PastaServidor.resolve("parametros.dat")),
        Files.readString(Ambiente.Pasta.resolve(Global.NomeArquivoParametros)));
  }

  /**
   * Runs one transmission in order: pick the RS/GIA document class, prepare, send, wait for the
   * background worker, then collect the outcome, which is false when the server refuses.
   */
  private static boolean Transmitir(File documento, String senha) throws Exception
  {
    Enviar.InfoUpload.IndiceDocSefa = parametros.BuscaInfoDocSefa("RS", "GIA");
    assertTrue(Enviar.PrepararEnvio(false, documento.getPath(), "RS", false, "1234", senha, ""));
    assertTrue(Enviar.EnviarArq());
    Ambiente.EsperarTrabalhador();
    return Enviar.TerminaTransmissaoAssincrona();
  }

  @Test(timeout = 60000)
  public void ServidorRecusaSenhaErradaEDocumentoVazio() throws Exception
  {
    // The server replies code 19 when the code and password pair is not a line of remetentes.txt.
    assertFalse(Transmitir(Ambiente.Documento("gia.txt", "GIA\n"), "errada"));
    assertEquals(enviar_aux.ObterMsgErro(19), Enviar.InfoUpload.MsgErro);
    assertEquals(1, Enviar.InfoUpload.GravidadeErro);

    assertFalse(Transmitir(Ambiente.Documento("vazio.txt", ""), "senha"));
    // The server answers code 99 with a text, and the expected message has a newline where that
    // text has a carriage return.
    assertEquals("O documento vazio.txt está vazio.\nNada foi recebido.", Enviar.InfoUpload.MsgErro);

    // The server writes no file for an empty document, so no received name may contain vazio.
    try (var recebidos = Files.list(Ambiente.PastaServidor.resolve("recebidos")))
    {
      assertFalse(recebidos.anyMatch(f -> f.getFileName().toString().contains("vazio")));
    }
  }

  @Test(timeout = 60000)
  public void IdentificacaoRecusaVersaoAntigaDoPrograma() throws Exception
  {
    // The third field, 5.4.0, is the oldest accepted version, and the 5.3.10 that the message
    // names is below it. The server rereads this file on each identification, so it needs no
    // restart.
    Files.writeString(Ambiente.PastaServidor.resolve("versoes.txt"), "5.10.0;5.10.0;5.4.0\n");
    try
    {
      Enviar.InfoUpload.IndiceDocSefa = 0;
      assertTrue(Enviar.IniciarSessao());
      Ambiente.EsperarTrabalhador();
      assertFalse(Enviar.ConcluirInicioSecao());
      assertEquals(4, Enviar.InfoUpload.GravidadeErro);
      assertTrue(Enviar.InfoUpload.MsgErro, Enviar.InfoUpload.MsgErro.contains("(5.3.10) não é mais aceita"));
    }
    finally
    {
      // Restores the normal versions file even when an assertion fails, so later tests identify
      // against it.
      Files.copy(java.nio.file.Paths.get("stubs/servidor/versoes.txt"), Ambiente.PastaServidor.resolve("versoes.txt"),
          java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    }
  }
}
