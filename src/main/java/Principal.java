/*
 * Builds the main window, whose fields pick a document, a destination, a document type, a sender
 * code, a password and a test flag. Before building it, main runs Iniciar, which sets the work
 * folder, loads the native library into ted_lib and reads the parameters that fill the two lists.
 * The send button passes the chosen values to form_enviando.ConfigurarUpload, and the renew button
 * calls form_enviando.ConfigurarRenovacaoParametros. Both then show a modal dialog, after which
 * the lists are rebuilt from parametros.
 */
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import com.sun.jna.Native;

/**
 * Main window: chooses a document and sends it with form_enviando, or renews the parameters file.
 */
public class Principal {

    /**
     * Static so that dialogs and static helpers can reach the window; each new Principal replaces
     * it.
     */
    public static JFrame frame;
    /**
     * Set by Iniciar; Enviar.PrepararEnvio reaches the native library through it.
     */
    public static ted_lib ted_lib;

    private JTextField txt_arquivo;
    private JComboBox<String> cmb_destino;
    private JComboBox<String> cmb_documento;
    private JTextField txt_remetente;
    private JPasswordField txt_senha;
    private JCheckBox chk_teste;
    /**
     * Static because AtualizaStatusInternet is static; it holds the label of the last Principal
     * built.
     */
    private static JLabel lbl_status_internet;

    /**
     * Date and size of the file when it was chosen, so that form_enviando can tell that it changed.
     */
    private File ArquivoEscolhido;
    private long DataArquivo;
    private long TamanhoArquivo;

    public static void main(String[] args) {
        // Every path Iniciar builds starts from the folder the program was started in.
        Global.DiretorioCorrente = System.getProperty("user.dir");
        // When Iniciar returns false, the program shows parametros.MsgErro and exits with code 1
        // before any window exists.
        if(!Iniciar()) {
            diversos.playSound("Erro");
            JOptionPane.showMessageDialog(null, parametros.MsgErro, "Arquivo de parâmetros", JOptionPane.ERROR_MESSAGE);
            System.exit(1);
        }
        // The window is built and shown on the Swing event thread.
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                new Principal();
                frame.setVisible(true);
            }
        });
    }

    /**
     * Work folder, native library and parameters, all under Global.DiretorioCorrente. false with
     * parametros.MsgErro when the parameters file can't be read.
     */
    public static boolean Iniciar() {
        ted_client.NomeDiretorioTrabalho = Global.DiretorioCorrente + File.separator + "trabalho";
        // mkdirs does nothing when the folder already exists.
        new File(ted_client.NomeDiretorioTrabalho).mkdirs();
        // The library is loaded by full path before the parameters are read. If JNA can't load it,
        // an UnsatisfiedLinkError is thrown and the parameters are never read.
        ted_lib = Native.load(Global.DiretorioCorrente + File.separator + Global.DLL_ted_lib, ted_lib.class);
        return parametros.LerParametro(Global.DiretorioCorrente + File.separator + Global.NomeArquivoParametros);
    }

    public Principal() {
        frame = new JFrame();
        frame.setTitle("Envio de documentos");
        frame.setResizable(false);
        frame.setBounds(100, 100, 600, 330);
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        // With a null layout, every component is placed by its setBounds coordinates.
        frame.getContentPane().setLayout(null);

        AdicionarRotulo("Arquivo do documento:", 20);
        txt_arquivo = new JTextField();
        txt_arquivo.setBounds(190, 20, 280, 22);
        frame.getContentPane().add(txt_arquivo);

        JButton btn_procurar = new JButton("Procurar...");
        btn_procurar.setBounds(475, 20, 110, 22);
        btn_procurar.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // The chooser opens at whatever the text field holds.
                JFileChooser escolha = new JFileChooser(txt_arquivo.getText());
                if(escolha.showOpenDialog(frame) == JFileChooser.APPROVE_OPTION) {
                    ArquivoEscolhido = escolha.getSelectedFile();
                    DataArquivo = ArquivoEscolhido.lastModified();
                    TamanhoArquivo = ArquivoEscolhido.length();
                    txt_arquivo.setText(ArquivoEscolhido.getPath());
                }
            }
        });
        frame.getContentPane().add(btn_procurar);

        AdicionarRotulo("Destino:", 55);
        cmb_destino = new JComboBox<String>();
        cmb_destino.setBounds(190, 55, 395, 22);
        frame.getContentPane().add(cmb_destino);

        AdicionarRotulo("Tipo de documento:", 90);
        cmb_documento = new JComboBox<String>();
        cmb_documento.setBounds(190, 90, 200, 22);
        frame.getContentPane().add(cmb_documento);

        AdicionarRotulo("Código do remetente:", 125);
        txt_remetente = new JTextField();
        txt_remetente.setBounds(190, 125, 200, 22);
        frame.getContentPane().add(txt_remetente);

        AdicionarRotulo("Senha:", 160);
        txt_senha = new JPasswordField();
        txt_senha.setBounds(190, 160, 200, 22);
        frame.getContentPane().add(txt_senha);

        chk_teste = new JCheckBox("Teste");
        chk_teste.setBounds(186, 190, 200, 22);
        frame.getContentPane().add(chk_teste);

        JButton btn_enviar = new JButton("Enviar");
        btn_enviar.setBounds(190, 225, 110, 26);
        btn_enviar.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                File arquivo = new File(txt_arquivo.getText());
                // The date and size taken when the file was chosen are passed only while the field
                // still names that file. A typed or edited path gets its current date and size, so
                // there is no earlier state to compare against.
                long data = DataArquivo, tamanho = TamanhoArquivo;
                if(!arquivo.equals(ArquivoEscolhido)) {
                    data = arquivo.lastModified();
                    tamanho = arquivo.length();
                }
                form_enviando.ConfigurarUpload(arquivo.getPath(), data, tamanho, cmb_documento.getSelectedIndex(),
                        parametros.Sefa.get(cmb_destino.getSelectedIndex()).SEFA, chk_teste.isSelected(), "",
                        txt_remetente.getText(), new String(txt_senha.getPassword()), false);
                MostrarDialogo();
            }
        });
        frame.getContentPane().add(btn_enviar);

        JButton btn_renovar = new JButton("Atualizar parâmetros");
        btn_renovar.setBounds(310, 225, 200, 26);
        btn_renovar.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Read before renewing, so the three outcomes below can be told apart: not
                // renewed, renewed to the same version, or renewed to a new one.
                String VersaoAnterior = VersaoParametros();
                // A false here means nothing was set up, so no dialog is shown.
                if(!form_enviando.ConfigurarRenovacaoParametros()) {
                    JOptionPane.showMessageDialog(frame, "Não é possível atualizar os parâmetros:\nnenhum destino RS no arquivo de parâmetros.",
                            "Atualizar parâmetros", JOptionPane.ERROR_MESSAGE);
                    return;
                }
                MostrarDialogo();
                // Read after the modal dialog has closed, when the renewal has finished or been
                // abandoned.
                if(!form_enviando.RenovouParametros)
                    JOptionPane.showMessageDialog(frame, "Os parâmetros não foram atualizados (versão " + VersaoParametros() + ").",
                            "Atualizar parâmetros", JOptionPane.WARNING_MESSAGE);
                else if(VersaoParametros().equals(VersaoAnterior))
                    JOptionPane.showMessageDialog(frame, "Os parâmetros já estão atualizados (versão " + VersaoAnterior + ").",
                            "Atualizar parâmetros", JOptionPane.INFORMATION_MESSAGE);
                else
                    JOptionPane.showMessageDialog(frame, "Parâmetros atualizados para a versão " + VersaoParametros() + ".",
                            "Atualizar parâmetros", JOptionPane.INFORMATION_MESSAGE);
            }
        });
        frame.getContentPane().add(btn_renovar);

        lbl_status_internet = new JLabel();
        lbl_status_internet.setBounds(10, 270, 580, 18);
        frame.getContentPane().add(lbl_status_internet);

        AtualizarListas();
        AtualizaStatusInternet();
    }

    private void AdicionarRotulo(String texto, int y) {
        JLabel rotulo = new JLabel(texto);
        rotulo.setBounds(10, y, 175, 22);
        frame.getContentPane().add(rotulo);
    }

    /**
     * A new form_enviando each time, shown modal. An identification may have renewed the
     * parameters, so the lists are filled again afterwards.
     */
    private void MostrarDialogo() {
        form_enviando dialogo = new form_enviando();
        dialogo.setModal(true);
        // setVisible blocks here until the modal dialog hides.
        dialogo.setVisible(true);
        dialogo.dispose();
        AtualizarListas();
    }

    private void AtualizarListas() {
        // Selections are kept by position across the rebuild. Index 0 needs no restoring, because
        // JComboBox selects the first item added. If a list got shorter, for example from 5
        // destinations to 2 with the third selected, the first one is selected.
        int destino = cmb_destino.getSelectedIndex();
        int documento = cmb_documento.getSelectedIndex();
        cmb_destino.removeAllItems();
        for(parametros.DadosSefa sefa : parametros.Sefa)
            cmb_destino.addItem(sefa.SEFA + " - " + sefa.NomeExtenso);
        cmb_documento.removeAllItems();
        for(parametros.DadosDocumento tipo : parametros.Documento)
            cmb_documento.addItem(tipo.tipo);
        if(destino > 0 && destino < cmb_destino.getItemCount())
            cmb_destino.setSelectedIndex(destino);
        if(documento > 0 && documento < cmb_documento.getItemCount())
            cmb_documento.setSelectedIndex(documento);
    }

    private static String VersaoParametros() {
        return parametros.Maior_VersaoParametros + "." + parametros.Menor_VersaoParametros + "." + parametros.Revisao_VersaoParametros;
    }

    public static void AtualizaStatusInternet() {
        // Internet.EstadoInternet returns 0 here, so the label always shows the local network text
        // and the loaded parameters version.
        lbl_status_internet.setText("Internet: " + (Internet.EstadoInternet(false) == 0 ? "conexão presente pela rede local" : Internet.StatusDialUp)
                + "    Parâmetros: versão " + VersaoParametros());
    }
}
