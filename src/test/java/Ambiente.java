import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

/**
 * Test helper: a copy of the program's folder (native library stand-in, parameters) in a
 * temporary folder, started as Principal starts it, and the reception server stand-in on a copy
 * of its files.
 */
public class Ambiente
{
  static Path Pasta;
  static Path PastaServidor;
  static Process Servidor;

  static void Preparar() throws Exception
  {
    Pasta = Files.createTempDirectory("ted_client");
    Files.copy(Paths.get("target", Global.DLL_ted_lib), Pasta.resolve(Global.DLL_ted_lib));
    Files.copy(Paths.get("src/main/dist/parametros.dat"), Pasta.resolve(Global.NomeArquivoParametros));
    Global.DiretorioCorrente = Pasta.toString();
    assertTrue(Principal.Iniciar());
    if (Principal.frame == null)
      new Principal();
  }

  static void IniciarServidor() throws Exception
  {
    PastaServidor = Files.createTempDirectory("servidor");
    for (String nome : new String[] { "parametros.dat", "versoes.txt", "remetentes.txt" })
      Files.copy(Paths.get("stubs/servidor", nome), PastaServidor.resolve(nome), StandardCopyOption.REPLACE_EXISTING);
    Servidor = new ProcessBuilder("java", "stubs/ServidorRecepcao.java", PastaServidor.toString()).inheritIO().start();
    for (int i = 0; i < 200; i++)
    {
      try (Socket s = new Socket("localhost", 8017))
      {
        return;
      }
      catch (Exception e)
      {
        Thread.sleep(100);
      }
    }
    throw new IllegalStateException("o servidor não iniciou");
  }

  static void PararServidor() throws Exception
  {
    Servidor.destroy();
    Servidor.waitFor();
  }

  /**
   * Shows a new modal form_enviando on another thread, as Principal does, and waits until it hides
   * itself or the document was sent, then hides it.
   */
  static void MostrarDialogo() throws Exception
  {
    final form_enviando dialogo = new form_enviando();
    dialogo.setModal(true);
    form_enviando.Transmissao_e_Recibo_OK = false;
    Thread t = new Thread(() -> dialogo.setVisible(true));
    t.start();
    while (t.isAlive() && !form_enviando.Transmissao_e_Recibo_OK)
      Thread.sleep(100);
    dialogo.setVisible(false);
    t.join();
    dialogo.dispose();
  }

  static void EsperarTrabalhador() throws Exception
  {
    while (Enviar.InfoUpload.UltimoEstadoIdentificacao == Enviar.EXECUTANDO || Enviar.InfoUpload.UltimoEstadoCallback == Enviar.EXECUTANDO)
      Thread.sleep(50);
  }

  static File Documento(String nome, String conteudo) throws Exception
  {
    File f = Pasta.resolve(nome).toFile();
    Files.writeString(f.toPath(), conteudo);
    return f;
  }
}
