/*
 * Exercises failures in identification, transmission, preparation, parameter loading and
 * cancelling, each after Ambiente.Preparar has rebuilt a temporary program folder. No reception
 * server is started, so localhost port 8017 is either closed or held by a ServerSocket that the
 * test opens and never answers on.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.event.WindowEvent;
import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;

import javax.swing.SwingUtilities;

import org.junit.Before;
import org.junit.Test;

/**
 * What fails before or without the reception server: no server, an unknown machine, a missing
 * document, a destination that does not take the document type, the parameters file, and a server
 * that does not answer while the window is closed.
 */
public class FalhasTest
{
  /**
   * Runs before every test, so each one starts from the shipped parameters file and a fresh work
   * folder.
   */
  @Before
  public void Preparar() throws Exception
  {
    Ambiente.Preparar();
  }

  @Test(timeout = 60000)
  public void SemServidorAIdentificacaoPodeSerRepetida() throws Exception
  {
    enviar_aux aux = new enviar_aux();
    // With nothing listening, the identification returns 3, and its message is the one enviar_aux
    // gives for code 16.
    assertEquals(3, aux.TransmiteIdentificacao("localhost", "RS", ""));
    assertEquals(enviar_aux.ObterMsgErro(16), aux.MsgErro);
  }

  @Test(timeout = 60000)
  public void MaquinaQueNaoExisteEArquivoQueNaoExiste() throws Exception
  {
    File documento = Ambiente.Documento("gia.txt", "GIA\n");
    // An unresolvable host and a missing file give two distinct codes, 21 and 23.
    assertEquals(21, enviar_aux.TransmiteArquivo("maquina-inexistente.invalid", "RS", "", documento.getPath()));
    assertEquals(23, enviar_aux.TransmiteArquivo("localhost", "RS", "", documento.getPath() + ".nao"));

    Enviar.InfoUpload.IndiceDocSefa = 0;
    // PrepararEnvio fails on the missing file before building any envelope.
    assertFalse(Enviar.PrepararEnvio(false, documento.getPath() + ".nao", "RS", false, "1234", "senha", ""));
    assertTrue(Enviar.InfoUpload.MsgErro.startsWith("Não encontrou o arquivo do documento"));
  }

  @Test(timeout = 60000)
  public void FecharAJanelaCancelaOEnvio() throws Exception
  {
    File documento = Ambiente.Documento("gia.txt", "GIA\n");
    form_enviando.ConfigurarUpload(documento.getPath(), documento.lastModified(), documento.length(), 0, "RS", true, "",
        "1234", "senha", false);
    // Accepts the connection but never answers, which keeps the identification inside its call
    // while the window is closed.
    try (ServerSocket calado = new ServerSocket(8017))
    {
      final form_enviando dialogo = new form_enviando();
      dialogo.setModal(true);
      Thread t = new Thread(() -> dialogo.setVisible(true));
      t.start();
      try (Socket conexao = calado.accept())
      {
        // The closing event is sent on the event thread, and join waits until the modal setVisible
        // returns.
        SwingUtilities.invokeAndWait(() -> dialogo.dispatchEvent(new WindowEvent(dialogo, WindowEvent.WINDOW_CLOSING)));
        t.join();
        assertEquals(Enviar.CANCELADO, Enviar.InfoUpload.UltimoEstadoIdentificacao);
      }
      dialogo.dispose();
    }
  }

  @Test(timeout = 60000)
  public void DestinoQueNaoAceitaOTipo()
  {
    assertEquals(-1, parametros.BuscaInfoDocSefa("SC", "SINTEGRA"));
    assertEquals(1, parametros.BuscaInfoDocSefa("RS", "SINTEGRA"));
  }

  @Test(timeout = 60000)
  public void ParametrosAusentesComDefeitoOuSemRS() throws Exception
  {
    assertFalse(parametros.LerParametro(Ambiente.Pasta.resolve("nao_existe.dat").toString()));
    assertTrue(parametros.MsgErro.startsWith("Não conseguiu ler o arquivo de parâmetros"));

    File defeito = Ambiente.Documento("defeito.dat", "Versao;1.0\nSefa;RS;Rio Grande do Sul;localhost\n");
    assertFalse(parametros.LerParametro(defeito.getPath()));
    assertTrue(parametros.MsgErro, parametros.MsgErro.contains("com defeito (linha 1)"));
    assertEquals(3, parametros.InfoDocSefa.size());

    // A well-formed file without an RS destination loads, but the renewal setup then refuses.
    File semRS = Ambiente.Documento("sem_rs.dat", "Versao;1.0.0\nSefa;SC;Santa Catarina;localhost\nDocumento;GIA\nDocSefa;SC;GIA\n");
    assertTrue(parametros.LerParametro(semRS.getPath()));
    assertFalse(form_enviando.ConfigurarRenovacaoParametros());
  }

  @Test(timeout = 60000)
  public void VersaoDosParametros()
  {
    assertEquals(0, parametros.TestarVersaoParametros("1.0.0"));
    // Parts are compared as numbers: 10 is newer than 0, so 1.0.10 gives -1.
    assertEquals(-1, parametros.TestarVersaoParametros("1.0.10"));
    assertEquals(1, parametros.TestarVersaoParametros("0.9.9"));
  }
}
