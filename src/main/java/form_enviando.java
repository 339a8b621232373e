/*
 * Runs a Swing dialog that drives either a document upload or a parameter renewal through the
 * Enviar module, stepping a six-state machine on a 100 ms Swing Timer. Callers first call
 * ConfigurarUpload or ConfigurarRenovacaoParametros, which fill static fields and
 * Enviar.InfoUpload, and then show the dialog. On first open, windowOpened clears the static flags
 * and restarts the timer at MANDA_IDENTIFICACAO. Each tick checks the Internet connection and then
 * moves through these states: start a session, wait for identification, prepare the send and check
 * that the file is unchanged, start the send, and follow its progress until TERMINADO. Cancel only
 * sets the static MandouEncerrar and calls Enviar.PararEnviar; the next tick sees this and closes
 * with a warning. The results are left in public static flags.
 */
import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.HeadlessException;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.Date;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.Timer;
import javax.swing.border.EmptyBorder;

public class form_enviando extends JDialog {
    private static final long serialVersionUID = 1L;
    @SuppressWarnings("unused")
    private static final String svn_id = "Exemplo Software. $Id: form_enviando.java 5340 2014-05-26 09:12:16Z admin $";

    /**
     * States of the dialog's machine, listed in their normal forward order. Retries go back to
     * MANDA_IDENTIFICACAO or MANDA_ENVIAR, and ESPERANDO_ENCERRAR is the final state, where the
     * Cancel button acts as OK.
     */
    private static final int MANDA_IDENTIFICACAO = 0;
    private static final int ESPERANDO_IDENTIFICACAO = 1;
    private static final int PREPARANDO_TRANSMISSAO = 2;
    private static final int MANDA_ENVIAR = 3;
    private static final int ESPERANDO_TRANSMISSAO = 4;
    private static final int ESPERANDO_ENCERRAR = 5;

    /**
     * Upload settings stored as statics by the two Configurar methods before the dialog is shown.
     * EhUpload false means parameter renewal, which closes as soon as identification completes.
     */
    private static boolean EhUpload;
    private static String nome_arq;
    private static String info_convenio;
    private static String sefa_destino;
    private static boolean testePRN;
    private static String usuarioPRN;
    private static String senhaPRN;

    /**
     * PrimeiraVez limits the reset in windowOpened to the first opening of this instance.
     * JaSabiaQueComecou records that the transfer details have already been filled in and shown.
     */
    private boolean PrimeiraVez = true;
    private boolean JaSabiaQueComecou;
    /**
     * estado is the current state. Tentativa counts the attempts in the current phase against
     * Internet.MaxTentativas. UltimoErro holds the time of the last retryable failure and sets the
     * start of the 10 second wait before a retry.
     */
    private int estado;
    private int Tentativa;
    private Date UltimoErro;

    /**
     * File modification time and length taken when the upload is configured.
     * PREPARANDO_TRANSMISSAO compares them with Enviar.InfoUpload.Arquivo to detect a replaced
     * file.
     */
    static private long dataarq;
    static private long TamanhoArq;

    /**
     * Flags shared with other code. MandouEncerrar records a stop request, Transmissao_e_Recibo_OK
     * is set after a finished transfer, and RenovouParametros is set once identification
     * completes.
     */
    public static boolean MandouEncerrar;
    public static boolean Transmissao_e_Recibo_OK;
    public static boolean RenovouParametros;
    public static boolean ArquivoTornouSeInvalido;

    @SuppressWarnings("unused")
    private Date InicioTx;

    private final JPanel contentPanel = new JPanel();
    /**
     * These two labels are static, so each new dialog replaces them, and the fields point to the
     * labels of the dialog built last.
     */
    static JLabel lbl_texto_etapa;
    static JLabel lbl_texto_status;
    private JLabel lbl_texto_nome_arquivo;
    private JProgressBar progressBar;
    private JLabel lbl_texto_destino;
    private JLabel lbl_texto_taxa_transferencia;
    private JLabel lbl_texto_tempo_estimado;
    private JLabel lbl_progresso;
    private JButton cancelButton;
    private JLabel lbl_tempo_estimado;
    private JLabel lbl_destino;
    private JLabel lbl_taxa_transferencia;

    /**
     * The timer calls TimerUpload_Timer on every tick. TempoInicialAnimacao is the last time the
     * animation was forced to repaint.
     */
    private Timer TimerUpload;
    private MinhaAnimacao lbl_animacao;
    private long TempoInicialAnimacao;

    /**
     * Label used as the image observer of the animated icon. Returning true from imageUpdate keeps
     * new frames coming, and each frame triggers a repaint.
     */
    class MinhaAnimacao extends JLabel {
        private static final long serialVersionUID = -2094249184047531966L;

        public boolean imageUpdate(Image img, int infoflags, int x, int y, int w, int h){
            repaint();
            return true;
        }
    }

    /**
     * Create the dialog.
     */
    public form_enviando() {

        // The close paths below call setVisible(false), and this listener then stops the timer so
        // that no further ticks act on the machine.
        addComponentListener(new ComponentAdapter() {
            @Override
            public void componentHidden(ComponentEvent e) {
                TimerUpload.stop();
            }
        });
        addWindowListener(new WindowAdapter() {

            @Override
            public void windowOpened(WindowEvent e) {
                // Because the flags are static, values left by an earlier dialog are cleared here.
                // The reset runs only once per instance; it blanks the labels and restarts the
                // timer at MANDA_IDENTIFICACAO with Tentativa 0.
                if(PrimeiraVez) {
                    PrimeiraVez = false;
                    JaSabiaQueComecou = false;
                    MandouEncerrar = false;
                    Transmissao_e_Recibo_OK = false;
                    RenovouParametros = false;
                    TimerUpload.stop();
                    Tentativa = 0;
                    InicioTx = null;
                    lbl_texto_status.setText("");
                    lbl_texto_etapa.setText("");
                    lbl_texto_destino.setText("");
                    lbl_texto_taxa_transferencia.setText("");
                    lbl_texto_tempo_estimado.setText("");
                    lbl_texto_nome_arquivo.setText("");
                    lbl_progresso.setText("");
                    // In upload mode the title stays "Enviando ...", which the constructor sets
                    // before the window opens.
                    if(!EhUpload)
                        setTitle("Atualizando parâmetros...");
                    lbl_texto_etapa.setText("");
                    lbl_texto_status.setText("");

                    lbl_texto_etapa.setVisible(true);
                    lbl_texto_status.setVisible(true);

                    estado = MANDA_IDENTIFICACAO;
                    TimerUpload.start();
                }
            }
            // Closing the window cancels like the Cancelar button, unless the transfer is over.
            public void windowClosing(WindowEvent e) {
                TimerUpload.stop();
                if(estado != ESPERANDO_ENCERRAR) {
                    if(!MandouEncerrar) {
                        Enviar.PararEnviar();
                        MandouEncerrar = true;
                    }
                    // If the transfer has not finished, the connection is also dropped after the
                    // stop request.
                    Internet.DesconectarInternet();
                }
            }
            public void windowClosed(WindowEvent e) {
                TimerUpload.stop();
            }
        });
        setTitle("Enviando ...");
        setResizable(false);
        // contentPanel uses a null layout, so each setBounds fixes a widget's place. The transfer
        // detail widgets start hidden and are all shown together once Enviar reports ChamouDLL.
        setBounds(100, 100, 383, 276);
        getContentPane().setLayout(new BorderLayout());
        contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
        getContentPane().add(contentPanel, BorderLayout.CENTER);

        lbl_texto_etapa = new JLabel("texto_etapa");
        lbl_texto_etapa.setBounds(93, 19, 283, 16);
        lbl_texto_etapa.setVisible(false);
        lbl_texto_etapa.setFont(new Font("Tahoma", Font.BOLD, 13));

        lbl_texto_status = new JLabel("texto_status");
        lbl_texto_status.setBounds(93, 41, 233, 14);
        lbl_texto_status.setVisible(false);
        lbl_texto_status.setFont(new Font("Tahoma", Font.PLAIN, 11));

        lbl_texto_nome_arquivo = new JLabel("texto_nome_arquivo");
        lbl_texto_nome_arquivo.setBounds(16, 106, 344, 14);
        lbl_texto_nome_arquivo.setVisible(false);

        progressBar = new JProgressBar();
        progressBar.setBounds(16, 126, 310, 14);
        progressBar.setVisible(false);

        lbl_tempo_estimado = new JLabel("Tempo Estimado:");
        lbl_tempo_estimado.setBounds(16, 151, 82, 14);
        lbl_tempo_estimado.setVisible(false);

        lbl_texto_tempo_estimado = new JLabel("texto_tempo_estimado");
        lbl_texto_tempo_estimado.setBounds(109, 151, 267, 14);
        lbl_texto_tempo_estimado.setVisible(false);

        lbl_destino = new JLabel("Destino:");
        lbl_destino.setBounds(16, 176, 40, 14);
        lbl_destino.setVisible(false);

        lbl_texto_destino = new JLabel("texto_destino");
        lbl_texto_destino.setBounds(67, 176, 309, 14);
        lbl_texto_destino.setVisible(false);

        lbl_taxa_transferencia = new JLabel("Taxa de Transferência:");
        lbl_taxa_transferencia.setBounds(16, 201, 112, 14);
        lbl_taxa_transferencia.setVisible(false);

        lbl_texto_taxa_transferencia = new JLabel("texto_taxa_transferencia");
        lbl_texto_taxa_transferencia.setBounds(138, 201, 124, 14);
        lbl_texto_taxa_transferencia.setVisible(false);

        lbl_progresso = new JLabel("100%");
        lbl_progresso.setBounds(331, 126, 29, 14);
        lbl_progresso.setVisible(false);

        // Loads the animated GIF from the classpath resource /imagens/anim.gif.
        ImageIcon icone = new ImageIcon(Toolkit.getDefaultToolkit().createImage(form_enviando.class.getResource("/imagens/anim.gif")));

        lbl_animacao = new MinhaAnimacao();
        lbl_animacao.setBounds(23, 19, 46, 54);
        contentPanel.add(lbl_animacao);

        // The reference time starts now, so the first forced animation repaint happens after 2
        // seconds.
        TempoInicialAnimacao = new Date().getTime();
        lbl_animacao.setIcon(icone);
        icone.setImageObserver(lbl_animacao);

        // The 100 ms tick starts here, and windowOpened stops it and starts it again when the
        // dialog first opens.
        TimerUpload = new Timer(100, null);
        TimerUpload.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                TimerUpload_Timer();
            }
        });
        TimerUpload.start();

        contentPanel.setLayout(null);
        contentPanel.add(lbl_texto_nome_arquivo);
        contentPanel.add(lbl_animacao, "2, 2, 3, 3, fill, fill");
        contentPanel.add(lbl_texto_etapa);
        contentPanel.add(lbl_texto_status);
        contentPanel.add(lbl_tempo_estimado);
        contentPanel.add(lbl_texto_tempo_estimado);
        contentPanel.add(progressBar);
        contentPanel.add(lbl_progresso);
        contentPanel.add(lbl_destino);
        contentPanel.add(lbl_texto_destino);
        contentPanel.add(lbl_taxa_transferencia);
        contentPanel.add(lbl_texto_taxa_transferencia);

        JPanel buttonPane = new JPanel();
        buttonPane.setLayout(new FlowLayout(FlowLayout.RIGHT));
        getContentPane().add(buttonPane, BorderLayout.SOUTH);
        {
            cancelButton = new JButton("Cancelar");
            cancelButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // Once the dialog reaches ESPERANDO_ENCERRAR, the button (then labelled OK)
                    // just hides it. Otherwise the stop is requested only once and the dialog
                    // stays open; a later tick sees MandouEncerrar or a CANCELADO state and closes
                    // with a warning.
                    if(estado == ESPERANDO_ENCERRAR)
                        setVisible(false);
                    else {
                        if(!MandouEncerrar) {
                            Enviar.PararEnviar();
                            MandouEncerrar = true;
                        }
                    }
                }
            });
            cancelButton.setActionCommand("Cancelar");
            buttonPane.add(cancelButton);
        }
    }

    /**
     * Switches to parameter-renewal mode and stores the index of the first InfoDocSefa entry whose
     * SEFA is "RS". For example, with entries SP, RS, RS the index is 1. If there is no match it
     * returns false and leaves IndiceDocSefa unchanged.
     */
    public static boolean ConfigurarRenovacaoParametros() {
        EhUpload = false;
        int i;

        for(i = 0; i < parametros.InfoDocSefa.size(); i++) {
            if(parametros.InfoDocSefa.get(i).SEFA.equals("RS")) {
                Enviar.InfoUpload.IndiceDocSefa = i;
                break;
            }
        }

        // The loop only reaches the size when no entry matched and break never ran.
        if(i >= parametros.InfoDocSefa.size())
            return false;

        return true;
    }

    /**
     * Stores the upload arguments in statics. Data and tamanho must equal the file's lastModified
     * and length, because PREPARANDO_TRANSMISSAO compares them. NumTipoDoc indexes
     * parametros.Documento. A result of -1 from BuscaInfoDocSefa makes MANDA_IDENTIFICACAO close
     * with an error.
     */
    public static void ConfigurarUpload(String arq, long Data, long tamanho, int NumTipoDoc, String uf_sefa_destino, boolean teste,
            String dados_convenio, String usuario, String senha, boolean EhSSL) {
        EhUpload = true;
        nome_arq = arq;
        sefa_destino = uf_sefa_destino;
        info_convenio = dados_convenio;
        testePRN = teste;
        usuarioPRN = usuario;
        senhaPRN = senha;
        TamanhoArq = tamanho;
        dataarq = Data;

        Enviar.InfoUpload.EhSSL = EhSSL;

        Enviar.InfoUpload.IndiceDocSefa = parametros.BuscaInfoDocSefa(sefa_destino, parametros.Documento.get(NumTipoDoc).tipo);
    }

    /**
     * Below Internet.MaxTentativas this does nothing, and the caller's state choice lets the retry
     * run after the 10 second wait. At the limit, say Tentativa 3 with a limit of 3, it puts the
     * attempt count in front of MsgErro and asks the user. Yes sets Tentativa back to 0 so retries
     * go on; No hides the dialog.
     */
    private void VerificarTentativas() {
        if(Tentativa >= Internet.MaxTentativas) {
            Enviar.InfoUpload.MsgErro = "Falhou transmissão depois de " + Tentativa + " tentativas.\n" + Enviar.InfoUpload.MsgErro + "\n\nDeseja tentar novamente?";
            lbl_texto_etapa.setText(Enviar.InfoUpload.Etapa);
            lbl_texto_status.setText(Enviar.InfoUpload.Status);
            if(JOptionPane.showConfirmDialog(null, Enviar.InfoUpload.MsgErro, Enviar.InfoUpload.Etapa, JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE)==JOptionPane.YES_OPTION) {
                Tentativa = 0;
            } else {
                setVisible(false);
            }
        }
    }

    /**
     * Final error path: it shows Etapa and Status, then either the error in MsgErro or, if MsgErro
     * is empty, a cancellation warning. It always hides the dialog at the end.
     */
    private void MostraErro() {
        lbl_texto_etapa.setText(Enviar.InfoUpload.Etapa);
        lbl_texto_status.setText(Enviar.InfoUpload.Status);

        if(!Enviar.InfoUpload.MsgErro.equals("")) {
            diversos.playSound("Erro");
            String Msg = "";
            int j, tam = 80;

            // Wrapping only applies to a message that is a single line longer than 80 characters;
            // messages with several lines are shown unchanged.
            String[] campo = Enviar.InfoUpload.MsgErro.split("\n");

            for(int i=0; i<campo.length; i++) {
                if(campo.length == 1  && campo[i].length() > tam) {
                    // quebra a linha única em trechos de até "tam" caracteres, nos espaços
                    StringBuilder sb = new StringBuilder(campo[i]);
                    j = 0;
                    // Each pass turns the last space at or before j+80 into a newline and searches
                    // again from there. For example, 200 characters with spaces at 75 and 150
                    // break at 75 and then at 150, and stop because 230 is not below 200. If no
                    // space is found, lastIndexOf gives -1 and the loop ends.
                    while(j + tam < sb.length() && ((j = sb.lastIndexOf(" ", j + tam)) != -1))
                        sb.replace(j, j + 1, "\n");
                    Msg += sb.toString() + "\n";
                } else
                    Msg += campo[i] + "\n";
            }

            JOptionPane.showMessageDialog(null, Msg, Enviar.InfoUpload.Etapa, JOptionPane.ERROR_MESSAGE);
        } else {
            if(EhUpload) {
                diversos.playSound("Aviso");
                JOptionPane.showMessageDialog(null, "A transmissão do documento foi cancelada." , Enviar.InfoUpload.Etapa, JOptionPane.WARNING_MESSAGE);
            } else {
                diversos.playSound("Aviso");
                JOptionPane.showMessageDialog(null, "A operação foi cancelada." , Enviar.InfoUpload.Etapa, JOptionPane.WARNING_MESSAGE);
            }
        }
        setVisible(false);
    }

    /**
     * Gives a readable state name, used only in the log lines.
     */
    private String ObterEstadoDialogo() {
        switch(estado){
        case MANDA_IDENTIFICACAO: return "DLG_MANDA_IDENTIFICACAO";
        case ESPERANDO_IDENTIFICACAO: return "DLG_ESPERANDO_IDENTIFICACAO";
        case PREPARANDO_TRANSMISSAO: return "DLG_PREPARANDO_TRANSMISSAO";
        case MANDA_ENVIAR: return "DLG_MANDA_ENVIAR";
        case ESPERANDO_TRANSMISSAO: return "DLG_ESPERANDO_TRANSMISSAO";
        case ESPERANDO_ENCERRAR: return "DLG_ESPERANDO_ENCERRAR";
        default: return "DLG estado estranho: " + estado;
        }
    }

    /**
     * One tick of the dialog. It refreshes the animation, updates the statistics, checks the
     * connection, and then takes one step of the state machine. Each exit writes a numbered
     * "retorno" log line at level 7.
     */
    protected void TimerUpload_Timer() {
        long tempo;
        boolean quer_internet;
        int res;

        Principal.ted_lib.EventoLog(7, "TimerUpload_Timer() DIALOGO: " + ObterEstadoDialogo());
        // Every 2 seconds or more, the animation label is revalidated and repainted.
        tempo = (new Date().getTime() - TempoInicialAnimacao) / 1000;
        if(tempo >= 2) {
            TempoInicialAnimacao = (new Date()).getTime();
            lbl_animacao.revalidate();
            lbl_animacao.repaint();
        }

        Enviar.VerEstatistica();

        // The connection is still requested until the transfer has finished; in ESPERANDO_ENCERRAR
        // it is no longer requested.
        if(estado == ESPERANDO_ENCERRAR)
            quer_internet = false;
        else
            quer_internet = true;

        res = Internet.EstadoInternet(quer_internet);

        Principal.AtualizaStatusInternet();

        // After a stop request, any nonzero connection state leads to a disconnect.
        if(res != 0 && MandouEncerrar)
            Internet.DesconectarInternet();

        switch(res) {
        case 2:
        case 4:
        case 6:
            // conexão dial-up ainda em andamento
            if(MandouEncerrar)
                break;
            // When a stop has been requested, the break above skips this block, so the state
            // switch below handles the cancellation even while dial-up is in progress.
            lbl_texto_etapa.setText("Tentando abrir conexão Dial-Up...");
            lbl_texto_status.setText(Internet.StatusDialUp);
            Principal.ted_lib.EventoLog(3,"  4.UltimoEstadoIdentificacao: " + Enviar.ObterEstado(Enviar.InfoUpload.UltimoEstadoIdentificacao));
            // While dial-up is being reopened, an identification or transmission whose last state
            // is not TERMINADO is stopped. The state is rewound so it starts again once the
            // connection is up.
            if(estado == ESPERANDO_IDENTIFICACAO && Enviar.InfoUpload.UltimoEstadoIdentificacao != Enviar.TERMINADO) {
                estado = MANDA_IDENTIFICACAO;
                Enviar.PararEnviar();
            }
            Principal.ted_lib.EventoLog(3,"  3.UltimoEstadoCallback: " + Enviar.ObterEstado(Enviar.InfoUpload.UltimoEstadoCallback));
            if(estado == ESPERANDO_TRANSMISSAO && Enviar.InfoUpload.UltimoEstadoCallback != Enviar.TERMINADO) {
                estado = MANDA_ENVIAR;
                Enviar.PararEnviar();
            }
            Principal.ted_lib.EventoLog(7, "  retorno4 TimerUpload_Timer DIALOGO: " + ObterEstadoDialogo());
            return;
        case 1:
            // esgotou as tentativas de discagem
            if(estado != ESPERANDO_ENCERRAR) {
                // Codes 1, 3 and 5 close the dialog only while the transfer is unfinished; in
                // ESPERANDO_ENCERRAR they fall through to the state switch.
                diversos.playSound("Erro");
                JOptionPane.showMessageDialog(null, "Não conseguiu se conectar em " + Internet.MaxDiscagens + " tentativas.", "", JOptionPane.ERROR_MESSAGE);
                setVisible(false);
                Principal.ted_lib.EventoLog(7, "  retorno1 TimerUpload_Timer DIALOGO: " + ObterEstadoDialogo());
                return;
            }
            break;
        case 3:
            if(estado != ESPERANDO_ENCERRAR) {
                // Codes 3 and 5 are handled the same way: disconnect, show Internet.StatusDialUp
                // and hide the dialog.
                Internet.DesconectarInternet();
                diversos.playSound("Erro");
                JOptionPane.showMessageDialog(null, Internet.StatusDialUp, "Não conseguiu acessar a conexão dial-up!", JOptionPane.ERROR_MESSAGE);
                setVisible(false);
                Principal.ted_lib.EventoLog(7, "  retorno2 TimerUpload_Timer DIALOGO: " + ObterEstadoDialogo());
                return;
            }
            break;
        case 5:
            if(estado != ESPERANDO_ENCERRAR) {
                Internet.DesconectarInternet();
                diversos.playSound("Erro");
                JOptionPane.showMessageDialog(null, Internet.StatusDialUp, "Não conseguiu acessar a conexão dial-up!", JOptionPane.ERROR_MESSAGE);
                setVisible(false);
                Principal.ted_lib.EventoLog(7, "  retorno3 TimerUpload_Timer DIALOGO: " + ObterEstadoDialogo());
                return;
            }
            break;
        default: break;
        }

        switch(estado) {
        case MANDA_IDENTIFICACAO:
            // An index of -1 from configuration means the destination no longer accepts this
            // document. MostraErro closes the dialog.
            if(Enviar.InfoUpload.IndiceDocSefa == -1) {
                Enviar.InfoUpload.MsgErro = "Este documento não pode mais ser enviado para o órgão requisitado!";
                MostraErro();
                Principal.ted_lib.EventoLog(7, "  retorno5 TimerUpload_Timer DIALOGO: " + ObterEstadoDialogo());
                return;
            }

            // A stop requested before a session has started closes the dialog here without calling
            // Enviar.
            if(MandouEncerrar) {
                diversos.playSound("Aviso");
                if(EhUpload)
                    JOptionPane.showMessageDialog(null, "A transmissão do documento foi cancelada.", "", JOptionPane.WARNING_MESSAGE);
                else
                    JOptionPane.showMessageDialog(null, "A operação foi cancelada.", "", JOptionPane.WARNING_MESSAGE);
                setVisible(false);
                Principal.ted_lib.EventoLog(7, "  retorno6 TimerUpload_Timer DIALOGO: " + ObterEstadoDialogo());
                return;
            }

            // A retry waits until 10 s after UltimoErro. For example, an error 3 s ago shows
            // "Esperando por 7 segundos" and returns without advancing. A dial-up rewind before any
            // error has no UltimoErro, and then nothing is awaited.
            if(Tentativa > 0 && UltimoErro != null) {
                tempo = (new Date().getTime() - UltimoErro.getTime()) / 1000;
                if(tempo < 10) {
                    tempo = 10 - tempo;
                    lbl_texto_etapa.setText("Nova tentativa (" + Tentativa + "/" + Internet.MaxTentativas + ")");
                    lbl_texto_status.setText("Esperando por " + tempo + " segundos.");
                    Principal.ted_lib.EventoLog(7, "  retorno8 TimerUpload_Timer DIALOGO: " + ObterEstadoDialogo());
                    return;
                }
            }

            // The attempt is counted before it starts, so during the wait the label shows how many
            // attempts have already run.
            Tentativa += 1;

            // A failure to start the session is final: MostraErro hides the dialog and there is no
            // retry.
            if(!Enviar.IniciarSessao()) {
                MostraErro();
                Principal.ted_lib.EventoLog(7, "  retorno9 TimerUpload_Timer DIALOGO: " + ObterEstadoDialogo());
                return;
            }

            // Identification continues in Enviar, and its progress is read from
            // UltimoEstadoIdentificacao on later ticks.
            estado = ESPERANDO_IDENTIFICACAO;
            break;
        case ESPERANDO_IDENTIFICACAO:
            Principal.ted_lib.EventoLog(3,"  5.UltimoEstadoIdentificacao: " + Enviar.ObterEstado(Enviar.InfoUpload.UltimoEstadoIdentificacao));

            // CANCELADO closes the dialog with a warning, and TERMINADO finishes the session. ERRO
            // closes the dialog only at GravidadeErro 1; other severities and other states leave
            // this state in place to be checked again on the next tick.
            switch(Enviar.InfoUpload.UltimoEstadoIdentificacao) {
            case Enviar.CANCELADO:
                diversos.playSound("Aviso");
                if(EhUpload)
                    JOptionPane.showMessageDialog(null, "A transmissão do documento foi cancelada.", "", JOptionPane.WARNING_MESSAGE);
                else
                    JOptionPane.showMessageDialog(null, "A operação foi cancelada.", "", JOptionPane.WARNING_MESSAGE);
                setVisible(false);
                Principal.ted_lib.EventoLog(7, "  retorno13 TimerUpload_Timer DIALOGO: " + ObterEstadoDialogo());
                return;
            case Enviar.TERMINADO:
                // A stop requested while identification was finishing stops Enviar and closes the
                // dialog instead of going on.
                if(MandouEncerrar) {
                    Enviar.PararEnviar();
                    diversos.playSound("Aviso");
                    if(EhUpload)
                        JOptionPane.showMessageDialog(null, "A transmissão do documento foi cancelada.", "", JOptionPane.WARNING_MESSAGE);
                    else
                        JOptionPane.showMessageDialog(null, "A operação foi cancelada.", "", JOptionPane.WARNING_MESSAGE);
                    setVisible(false);
                    Principal.ted_lib.EventoLog(7, "  retorno10 TimerUpload_Timer DIALOGO: " + ObterEstadoDialogo());
                    return;
                }

                // Severity 1 or 4 is final. Any other severity records the time, checks the
                // attempt limit and goes back to MANDA_IDENTIFICACAO, where the 10 second wait
                // applies.
                if(!Enviar.ConcluirInicioSecao()) {
                    if(Enviar.InfoUpload.GravidadeErro == 1 || Enviar.InfoUpload.GravidadeErro == 4)
                        MostraErro();
                    else {
                        UltimoErro = new Date();
                        VerificarTentativas();
                        estado = MANDA_IDENTIFICACAO;
                    }
                    Principal.ted_lib.EventoLog(7, "  retorno11 TimerUpload_Timer DIALOGO: " + ObterEstadoDialogo());
                    return;
                }

                // Set in both modes. Renewal mode ends here by hiding the dialog, while an upload
                // goes on to prepare the send.
                RenovouParametros = true;
                if(EhUpload)
                    estado = PREPARANDO_TRANSMISSAO;
                else {
                    setVisible(false);
                    Principal.ted_lib.EventoLog(7, "  retorno12 TimerUpload_Timer DIALOGO: " + ObterEstadoDialogo());
                    return;
                }
                break;
            case Enviar.ERRO:
                if(Enviar.InfoUpload.GravidadeErro == 1) {
                    MostraErro();
                    Principal.ted_lib.EventoLog(7, "  retorno7 TimerUpload_Timer DIALOGO: " + ObterEstadoDialogo());
                    return;
                }
                break;
            default:
                break;
            }
            break;
        case PREPARANDO_TRANSMISSAO:
            if(MandouEncerrar) {
                diversos.playSound("Aviso");
                if(EhUpload)
                    JOptionPane.showMessageDialog(null, "A transmissão do documento foi cancelada.", "", JOptionPane.WARNING_MESSAGE);
                else
                    JOptionPane.showMessageDialog(null, "A operação foi cancelada.", "", JOptionPane.WARNING_MESSAGE);
                setVisible(false);
                Principal.ted_lib.EventoLog(7, "  retorno14 TimerUpload_Timer DIALOGO: " + ObterEstadoDialogo());
                return;
            }

            // A failure to prepare the send is final and closes the dialog through MostraErro.
            if(!Enviar.PrepararEnvio(false, nome_arq, sefa_destino, testePRN, usuarioPRN, senhaPRN, info_convenio)) {
                MostraErro();
                Principal.ted_lib.EventoLog(7, "  retorno15 TimerUpload_Timer DIALOGO: " + ObterEstadoDialogo());
                return;
            }

            // o arquivo não pode ter mudado desde a configuração do envio
            if(dataarq == new File(Enviar.InfoUpload.Arquivo).lastModified() && TamanhoArq == new File(Enviar.InfoUpload.Arquivo).length())
                estado = MANDA_ENVIAR;
            else {
                // Any difference in either value counts as a replaced file. For example, a file
                // rewritten with the same length but a newer modification time is rejected.
                Enviar.InfoUpload.MsgErro = "O Arquivo do Documento foi trocado!";
                MostraErro();
                Principal.ted_lib.EventoLog(7, "  retorno16 TimerUpload_Timer DIALOGO: " + ObterEstadoDialogo());
                return;
            }

            // The send phase counts its own attempts from zero, separately from those used for
            // identification.
            Tentativa = 0;
            break;
        case MANDA_ENVIAR:
            if(MandouEncerrar) {
                diversos.playSound("Aviso");
                if(EhUpload)
                    JOptionPane.showMessageDialog(null, "A transmissão do documento foi cancelada.", "", JOptionPane.WARNING_MESSAGE);
                else
                    JOptionPane.showMessageDialog(null, "A operação foi cancelada.", "", JOptionPane.WARNING_MESSAGE);
                setVisible(false);
                Principal.ted_lib.EventoLog(7, "  retorno17 TimerUpload_Timer DIALOGO: " + ObterEstadoDialogo());
                return;
            }

            // Set only on the first entry, so retries keep the original start and the final
            // duration covers every send attempt.
            if(InicioTx == null)
                InicioTx = new Date();

            // Uses the same 10 second wait after the last failure as identification does.
            if(Tentativa > 0 && UltimoErro != null) {
                tempo = (new Date().getTime() - UltimoErro.getTime()) / 1000;
                if(tempo < 10) {
                    tempo = 10 - tempo;
                    lbl_texto_etapa.setText("Nova tentativa (" + Tentativa + "/" + Internet.MaxTentativas + ")");
                    lbl_texto_status.setText("Esperando por " + tempo + " segundos.");
                    Principal.ted_lib.EventoLog(7, "  retorno18 TimerUpload_Timer DIALOGO: " + ObterEstadoDialogo());
                    return;
                }
            }

            Tentativa += 1;

            // EnviarArq starts the send, whose progress then comes through UltimoEstadoCallback.
            // Severity 1 is final. Any other failure stays in MANDA_ENVIAR for a retry after the
            // wait, unless VerificarTentativas hides the dialog.
            if(!Enviar.EnviarArq()) {
                if(Enviar.InfoUpload.GravidadeErro == 1)
                    MostraErro();
                else {
                    UltimoErro = new Date();
                    VerificarTentativas();
                }
            } else
                estado = ESPERANDO_TRANSMISSAO;
            break;
        case ESPERANDO_TRANSMISSAO:
            Principal.ted_lib.EventoLog(3,"  4.UltimoEstadoCallback: " + Enviar.ObterEstado(Enviar.InfoUpload.UltimoEstadoCallback));

            switch(Enviar.InfoUpload.UltimoEstadoCallback) {
            case Enviar.CANCELADO:
                diversos.playSound("Aviso");
                if(EhUpload)
                    JOptionPane.showMessageDialog(null, "A transmissão do documento foi cancelada.", "", JOptionPane.WARNING_MESSAGE);
                else
                    JOptionPane.showMessageDialog(null, "A operação foi cancelada.", "", JOptionPane.WARNING_MESSAGE);
                setVisible(false);
                Principal.ted_lib.EventoLog(7, "  retorno20 TimerUpload_Timer DIALOGO: " + ObterEstadoDialogo());
                return;
            case Enviar.EXECUTANDO:
                // While connected, the count goes back to 1, so a later failure counts from one
                // rather than adding to the earlier failed attempts.
                if(Enviar.InfoUpload.Conectado)
                    Tentativa = 1;

                lbl_texto_taxa_transferencia.setText(Enviar.StringVelocidade(Enviar.InfoUpload.Velocidade));

                // Bytes sent, worked out from the percentage in double arithmetic. For example, 40
                // percent of 2 000 000 gives 800 000.
                int valor = (int) ((double) Enviar.InfoUpload.Porcentagem * Enviar.InfoUpload.tamanho / 100);

                lbl_texto_tempo_estimado.setText(Enviar.StringTempo(Enviar.InfoUpload.tempo) + " (" + Enviar.StringTamanho(valor) + " de " + Enviar.StringTamanho(Enviar.InfoUpload.tamanho) + ")");

                progressBar.setValue(Enviar.InfoUpload.Porcentagem);
                lbl_progresso.setText(Enviar.InfoUpload.Porcentagem + "%");
                break;
            case Enviar.TERMINADO:
                // The state changes first, so later ticks no longer request the connection or
                // close on connection errors. Cancel is disabled while the send is being finished.
                estado = ESPERANDO_ENCERRAR;
                lbl_texto_etapa.setText(Enviar.InfoUpload.Etapa);
                lbl_texto_status.setText(Enviar.InfoUpload.Status);
                cancelButton.setEnabled(false);

                progressBar.setValue(Enviar.InfoUpload.Porcentagem);
                lbl_progresso.setText(Enviar.InfoUpload.Porcentagem + "%");

                lbl_tempo_estimado.setText("Transferido:");
                lbl_texto_tempo_estimado.setText(Enviar.StringTamanho(Enviar.InfoUpload.Transmitido) + " em " +  Enviar.StringTempo(Enviar.InfoUpload.tempo));
                lbl_texto_taxa_transferencia.setText(Enviar.StringVelocidade(Enviar.InfoUpload.Velocidade));

                // If finishing fails at a severity other than 1, the "Tempo Estimado:" label and
                // the Cancel button are restored and the state goes back to MANDA_ENVIAR, even
                // though it was already set to ESPERANDO_ENCERRAR.
                if(!Enviar.TerminaTransmissaoAssincrona()){
                    if(Enviar.InfoUpload.GravidadeErro == 1)
                        MostraErro();
                    else {
                        UltimoErro = new Date();
                        VerificarTentativas();
                        lbl_tempo_estimado.setText("Tempo Estimado:");
                        cancelButton.setEnabled(true);
                        estado = MANDA_ENVIAR;
                    }
                    Principal.ted_lib.EventoLog(7, "  retorno19 TimerUpload_Timer DIALOGO: " + ObterEstadoDialogo());
                    return;
                }

                // Overall duration in whole seconds since InicioTx. For example, 1 000 000 bytes
                // in 50 seconds gives 20 000 per second. When the duration is under one second,
                // the tempo>0 test skips the division and the callback figures stay on screen.
                tempo = (new Date()).getTime() - InicioTx.getTime();
                tempo /= 1000;

                if(tempo>0){
                    lbl_texto_tempo_estimado.setText(Enviar.StringTamanho(Enviar.InfoUpload.TamanhoArquivo) + " em " + Enviar.StringTempo((int) tempo));
                    lbl_texto_taxa_transferencia.setText(Enviar.StringVelocidade((int) (Enviar.InfoUpload.TamanhoArquivo / tempo)));

                }

                // The button is relabelled OK; in ESPERANDO_ENCERRAR pressing it only hides the
                // dialog.
                setTitle("Arquivo Enviado");
                cancelButton.setText("OK");
                cancelButton.setEnabled(true);
                cancelButton.requestFocus();
                Toolkit.getDefaultToolkit().beep();

                // GravarCarimbo runs on the event thread, so the main frame shows a wait cursor
                // meanwhile. When it returns false, MsgErro is shown as an information message.
                Principal.frame.setCursor(new Cursor(Cursor.WAIT_CURSOR));
                try {
                    if(!Enviar.GravarCarimbo()) {
                        diversos.playSound("OK");
                        JOptionPane.showMessageDialog(null, Enviar.InfoUpload.MsgErro, Enviar.InfoUpload.Etapa, JOptionPane.INFORMATION_MESSAGE);
                    }
                } catch (HeadlessException e1) {
                    e1.printStackTrace();
                }

                Principal.frame.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));

                // This is set whether or not GravarCarimbo returned true.
                Transmissao_e_Recibo_OK = true;
                break;
            default:
                break;
            }

            // Runs once, on the first tick where Enviar reports ChamouDLL. It fills in the file
            // name and the destination's full name, then shows all the transfer widgets at once.
            if(Enviar.InfoUpload.ChamouDLL && !JaSabiaQueComecou){
                lbl_texto_etapa.setText(Enviar.InfoUpload.Etapa);
                lbl_texto_status.setText(Enviar.InfoUpload.Status);

                JaSabiaQueComecou = true;

                lbl_texto_nome_arquivo.setText((new File(Enviar.InfoUpload.ArquivoParaEncriptar)).getName());

                lbl_texto_destino.setText(parametros.NomeExtensoSefa(Enviar.InfoUpload.NumSefa));

                lbl_texto_tempo_estimado.setVisible(true);
                lbl_texto_destino.setVisible(true);
                lbl_texto_taxa_transferencia.setVisible(true);
                lbl_texto_nome_arquivo.setVisible(true);
                progressBar.setVisible(true);
                lbl_progresso.setVisible(true);

                lbl_tempo_estimado.setVisible(true);
                lbl_destino.setVisible(true);
                lbl_taxa_transferencia.setVisible(true);
            }
            break;
        case ESPERANDO_ENCERRAR: break;
        }

        Principal.ted_lib.EventoLog(7, "  retorno21 TimerUpload_Timer DIALOGO: " + ObterEstadoDialogo());

    }
}
