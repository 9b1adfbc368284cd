package com.calbevex.wear;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.GestureDetector;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;

import java.io.File;
import java.util.Locale;

/**
 * O "frame" do rel\u00f3gio: mostra o QR + URL + status; ao receber uma ROM,
 * chama o callback (onReceived) pra a Activity abrir o jogo.
 *
 * O layout \u00e9 desenhado \u00e0 m\u00e3o (Paint.setTextSize) pra preencher a tela redonda inteira.
 */
public class RomTransferView extends View {

    /**
     * Read once when the view is built, while the static pt() below re-reads the locale on every
     * call.
     */
    private final boolean pt = Locale.getDefault().getLanguage().equals("pt");

    private final Paint bg = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint qrPaint = new Paint();
    private final Paint card = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint title = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint urlPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint statusPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint ringTrack = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint big = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint chip = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private final boolean animate;
    private final ValueAnimator spinner;
    private final GestureDetector gestures;

    private static final int GREY = 0xFFB4B4B4;
    private final int accent = RomInboxConfig.ACCENT;
    // Cores do status: verde sucesso / vermelho erro.
    static final int OK = 0xFF66F28C;
    static final int ERR = 0xFFFF7366;

    /** Recebe o arquivo da ROM. */
    public interface OnReceived {
        /**
         * Called after the success status has already been set, so the green message is on screen
         * when the game opens.
         */
        void onReceived(File rom);
    }

    // Textos de status, em portugu\u00eas ou ingl\u00eas conforme o idioma do sistema.
    public static String okText() { return pt() ? "ROM recebida! Abrindo o jogo..." : "ROM received! Starting game..."; }
    public static String failText() { return pt() ? "Arquivo recusado. Envie outra ROM." : "File refused. Send another ROM."; }

    private static boolean pt() { return Locale.getDefault().getLanguage().equals("pt"); }

    private String url;
    private boolean[][] qr;
    // Modo "criar a rede" (sem Wi-Fi): o celular entra nela e abre a URL noutro QR.
    private boolean hotspot;
    private String ssid;
    private boolean[][] joinQr;
    // Passo atual no fluxo do hotspot: 1 = juntar na rede (joinQr), 2 = abrir a URL (qr).
    private int step = 1;
    private String status;
    private int statusColor = GREY;
    private long statusUntil;      // quando o status de ERRO expira
    private int progress = -1;     // -1 = giro (aguardando), 0..100 = recebendo
    private float spin;
    private int hintIndex;
    // Preparando o jogo: anel girando em vez da porcentagem.
    private boolean installing;
    private final Runnable hintTick = new Runnable() {
        // Reposts itself every 3.5 s to rotate the hints (hint() uses hintIndex % 3) and to
        // redraw, which is also what clears an expired error. It is removed in
        // onDetachedFromWindow.
        public void run() { hintIndex++; invalidate(); postDelayed(this, 3500); }
    };

    private boolean[][] currentQr() {
        // In hotspot mode a null QR for the current step falls through to the "Watch network"
        // text.
        if (hotspot) return step == 1 ? joinQr : qr;
        return qr;
    }

    public RomTransferView(Context context) {
        super(context);
        setKeepScreenOn(true);
        // Read once: turning animations off later does not stop a spinner that is already running.
        animate = !reducedMotion(context);

        bg.setColor(0xFF000000);
        qrPaint.setColor(0xFF000000);
        qrPaint.setAntiAlias(false);
        card.setColor(0xFFFFFFFF);
        title.setColor(accent);
        title.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        title.setTextAlign(Paint.Align.CENTER);
        title.setLetterSpacing(0.04f);
        urlPaint.setColor(0xFFFFFFFF);
        urlPaint.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.BOLD));
        urlPaint.setTextAlign(Paint.Align.CENTER);
        statusPaint.setTextAlign(Paint.Align.CENTER);
        big.setColor(0xFFFFFFFF);
        big.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        big.setTextAlign(Paint.Align.CENTER);

        ring.setStyle(Paint.Style.STROKE);
        ring.setStrokeCap(Paint.Cap.ROUND);
        ring.setColor(accent);
        ringTrack.setStyle(Paint.Style.STROKE);
        ringTrack.setColor(0xFF262626);

        chip.setColor(accent);
        chip.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        chip.setTextAlign(Paint.Align.CENTER);

        spinner = ValueAnimator.ofFloat(0f, 360f);
        spinner.setDuration(1400);
        spinner.setRepeatCount(ValueAnimator.INFINITE);
        spinner.setInterpolator(new LinearInterpolator());
        spinner.addUpdateListener(a -> {
            spin = (Float) a.getAnimatedValue();
            // Redraws only while the spinner is visible (no QR and not receiving) or while
            // installing, so a static QR or progress ring is not repainted at the animation rate.
            if (currentQr() == null && progress < 0 || installing) invalidate();
        });

        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            // Returning true from onDown is what lets the detector later report the tap and the
            // long press.
            public boolean onDown(MotionEvent e) { return true; }
            public boolean onSingleTapUp(MotionEvent e) {
                // Taps do nothing until an inbox is bound, or while a transfer is in progress.
                if (inbox == null || progress >= 0) return true;
                if (hotspot) {
                    // 2 passos: o tap alterna entre juntar na rede e abrir a URL.
                    step = (step == 1) ? 2 : 1;
                    invalidate();
                } else if (qr == null) {
                    // Ainda "procurando Wi-Fi": tap vira rede do rel\u00f3gio.
                    toggleHotspot();
                }
                return true;
            }
            @Override public void onLongPress(MotionEvent e) {
                // Same guard as the tap, so a long press cannot switch networks mid-transfer.
                if (inbox == null || progress >= 0) return;
                performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                toggleHotspot();   // segurar = alterna o modo hotspot (sem Wi-Fi)
            }
        });
    }

    private RomInbox inbox;
    public void bind(RomInbox box) { this.inbox = box; }
    private void toggleHotspot() { if (inbox != null) inbox.toggleHotspot(); }

    /** A ponte entre o {@link RomInbox} e esta tela (mostra na UI). */
    public RomInbox.Listener listener(OnReceived cb) {
        return new RomInbox.Listener() {
            public void onServerReady(String u, boolean[][] q) { setQrCode(u, q); }
            public void onProgress(int p) { setProgress(p); }
            public void onError(String m) { setStatus(m, ERR); }
            public void onStatus(String m) { setInfo(m); }
            // The password is not shown; only the SSID and the join QR reach the screen.
            public void onHotspot(String s, String pass, boolean[][] q) { setHotspot(s, q); }
            public void onHotspotOff() { clearHotspot(); }
            // Clearing the URL and QR returns to the spinner and the "looking for Wi-Fi" hints.
            public void onServerLost() { setQrCode(null, null); }
            public void onFileReceived(File f) {
                setStatus(okText(), OK);
                if (cb != null) cb.onReceived(f);
            }
        };
    }

    /** Se o usu\u00e1rio desligou anima\u00e7\u00f5es, n\u00e3o roda a rota\u00e7\u00e3o infinita. */
    private static boolean reducedMotion(Context c) {
        try {
            // An animator scale of exactly 0 means animations are off. If the setting cannot be
            // read, animations are treated as on.
            return android.provider.Settings.Global.getFloat(c.getContentResolver(), android.provider
                .Settings.Global.ANIMATOR_DURATION_SCALE, 1f) == 0f;
        } catch (Exception e) { return false; }
    }

    public void setQrCode(String u, boolean[][] m) { this.url = u; this.qr = m; invalidate(); }

    /** Ligou o hotspot: volta ao passo 1 (juntar). */
    public void setHotspot(String s, boolean[][] m) { hotspot = true; ssid = s; joinQr = m; step = 1; status = null; invalidate(); }
    /** Desligou o hotspot. */
    public void clearHotspot() { hotspot = false; joinQr = null; ssid = null; invalidate(); }

    /** Recebendo. Se j\u00e1 veio QR, sai do "escaneie" e vira barra de progresso. */
    public void setProgress(int p) { progress = Math.max(0, Math.min(100, p)); installing = false; invalidate(); }

    /** Status neutro (cinza). */
    public void setInfo(String m) {
        // "Instalando..." mostra o spinner em vez da porcentagem.
        if (m != null && m.startsWith(Page.t(Locale.getDefault().getLanguage(),
                "installing"))) { installing = true; progress = -1; }
        this.status = m; statusColor = GREY;
        statusUntil = 0;   // s\u00f3 o ERRO expira sozinho
        invalidate();
    }

    /** Finaliza\u00e7\u00e3o: recebida (verde) ou erro (vermelho). */
    public void setStatus(String m, int color) {
        this.status = m; this.statusColor = color;
        // Erro expira sozinho (~9s) -> volta ao hint. Sucesso/info ficam.
        statusUntil = (color == ERR) ? System.currentTimeMillis() + 9000 : 0;
        // Any colour with more red than green counts as a failure. ERR has red 0xFF over green
        // 0x73, so it qualifies. OK has red 0x66 under green 0xF2, so a success keeps the
        // progress.
        if (color == ERR || Color.red(color) > Color.green(color)) {
            progress = -1; installing = false;  // erro/recusa -> volta ao "escaneie"
        }
        // Verde de sucesso n\u00e3o zera o progress.
        invalidate();
    }

    /** Lembrete alternado conforme o modo atual. */
    private String hint() {
        if (hotspot) {
            if (step == 1) return pt ? "1/2 Conecte o celular \u00b7 toque: passo 2" : "1/2 Join with your phone \u00b7 tap: step 2";
            return pt ? "2/2 Abra no navegador \u00b7 toque: voltar" : "2/2 Open in a browser \u00b7 tap: back";
        }
        if (qr == null) return pt ? new String[]{"Procurando Wi-Fi...", "Sem Wi-Fi? Toque: rede do rel\u00f3gio",
            "Ou use o app do celular (Bluetooth)"}[hintIndex % 3]
            : new String[]{"Looking for Wi-Fi...", "No Wi-Fi? Tap: watch network",
            "Or use the phone app (Bluetooth)"}[hintIndex % 3];
        return pt ? new String[]{"Escaneie ou digite no navegador", "Ou use o app do celular (Bluetooth)",
            "Sem roteador? Segure: rede do rel\u00f3gio"}[hintIndex % 3]
            : new String[]{"Scan or type it in a browser", "Or use the phone app (Bluetooth)",
            "No router? Hold: watch network"}[hintIndex % 3];
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (animate) spinner.start();
        postDelayed(hintTick, 3500);
    }

    @Override protected void onDetachedFromWindow() {
        spinner.cancel();
        removeCallbacks(hintTick);
        super.onDetachedFromWindow();
    }

    /**
     * Always consumes the event so the detector sees the whole down/up sequence.
     */
    @Override public boolean onTouchEvent(MotionEvent e) { gestures.onTouchEvent(e); return true; }

    /**
     * Largura do acorde da tela redonda a {@code dy}*r do centro ({@code dy} em fra\u00e7\u00e3o do raio).
     * Ex.: em dy=0.6 o acorde \u00e9 0.8 do di\u00e2metro. Tela quadrada: largura inteira.
     */
    private static float chord(float r, float dy, boolean round) {
        if (!round) return r * 2f;
        // The max() keeps the square root from going negative if dy ever exceeds 1.
        return 2f * r * (float) Math.sqrt(Math.max(0.0, 1.0 - dy * dy));
    }

    /** Encolhe o texto pra caber na largura (at\u00e9 45% do tamanho pedido). */
    private static void fitText(Paint p, String text, float maxWidth, float size) {
        p.setTextSize(size);
        float w = p.measureText(text);
        // Never shrinks below 45% of the requested size, so text more than about 2.2 times too
        // wide still exceeds maxWidth.
        if (w > maxWidth && w > 0) p.setTextSize(Math.max(size * 0.45f, size * maxWidth / w));
    }

    @Override protected void onDraw(Canvas c) {
        int w = getWidth(), h = getHeight();
        if (w == 0 || h == 0) return;
        c.drawRect(0, 0, w, h, bg);

        float cx = w / 2f, cy = h / 2f;
        float r = Math.min(w, h) / 2f;
        boolean round = getResources().getConfiguration().isScreenRound();
        boolean[][] shown = currentQr();

        // Anel: girando enquanto espera ROM, preenchendo durante o download.
        float strokeW = Math.max(3f, r * 0.03f);
        ring.setStrokeWidth(strokeW);
        ringTrack.setStrokeWidth(strokeW);
        // Pulls the ring in by 1.2 strokes so the stroke stays inside the screen edge.
        float ringR = r - strokeW * 1.2f;
        rect.set(cx - ringR, cy - ringR, cx + ringR, cy + ringR);
        if (progress >= 0) {
            c.drawArc(rect, 0, 360, false, ringTrack);
            // Starts at the top (-90°). For example, 50% sweeps 180°.
            c.drawArc(rect, -90, 3.6f * progress, false, ring);
        } else if (shown == null || installing) {
            // A 70° arc whose start follows the animator's 0..360° value.
            c.drawArc(rect, spin - 90f, 70f, false, ring);
        }

        // T\u00edtulo "METAL GEAR SOLID" no topo do c\u00edrculo.
        String head = "Metal Gear Solid".toUpperCase(Locale.ROOT);
        // At dy = 0.67 the chord is about 0.74 of the diameter. With the 0.88 margin the title
        // gets about 1.31·r of width.
        fitText(title, head, chord(r, 0.67f, round) * 0.88f, 0.085f * r);
        c.drawText(head, cx, cy - 0.585f * r, title);

        // ===== Conte\u00fado central =====
        float s = r * 0.98f;          // QR/cart\u00e3o quase do tamanho da tela
        float half = s / 2f;
        float y = cy - half;

        if (progress < 0 && !installing) {
            if (shown != null) {
                float pad = s * 0.06f;
                rect.set(cx - half, y, cx + half, y + s);
                c.drawRoundRect(rect, pad, pad, card);
                int modules = shown.length;
                float avail = s - pad * 2;
                float cell = avail / modules;
                // Whole-pixel cells keep the modules free of seams. For example, avail 195.8 over
                // 25 modules gives 7.83, which becomes 7, so the code is 175 px wide and centred
                // in the card.
                cell = (float) Math.floor(cell);
                // Below 1 px a floored cell would be 0, so the fractional size is kept instead.
                if (cell < 1) cell = avail / modules;
                float side = cell * modules;
                // Rounding the origin keeps every module edge on a pixel boundary.
                float ox = Math.round(cx - side / 2f);
                float oy = Math.round(y + half - side / 2f);
                for (int row = 0; row < modules; row++)
                    for (int col = 0; col < modules; col++)
                        if (shown[row][col])
                            c.drawRect(ox + col * cell, oy + row * cell,
                                       ox + (col + 1) * cell, oy + (row + 1) * cell, qrPaint);
            } else {
                statusPaint.setColor(0xFF8A8A8A);
                statusPaint.setTextSize(0.075f * r);
                c.drawText(hotspot ? (pt ? "Rede do rel\u00f3gio" : "Watch network") : "Wi-Fi \u00b7 Bluetooth", cx, cy, statusPaint);
            }
        } else {
            // Recebendo (porcentagem) ou preparando o jogo.
            big.setTextSize(installing ? r * 0.16f : r * 0.42f);
            c.drawText(installing ? (pt ? "Preparando" : "Preparing") : progress + "%", cx,
                y + half + (installing ? 0.05f : 0.15f) * r, big);
        }

        // URL (ou, no passo 1 do hotspot, o nome da rede), s\u00f3 \u00e0 espera da ROM.
        float uy = cy + 0.635f * r;   // linha da URL
        String line = null;
        if (hotspot && step == 1 && ssid != null) line = ssid;          // passo 1: nome da rede
        else if ((!hotspot || step == 2) && url != null)
            line = url.replace("http://", "");                          // passo 2 (ou Wi-Fi): a URL
        // The URL or SSID line is hidden while receiving or installing.
        if (line != null && progress < 0 && !installing) {
            // Largura do c\u00edrculo na altura da linha.
            float maxW = chord(r, 0.66f, round) * 0.90f;
            fitText(urlPaint, line, maxW, 0.11f * r);
            c.drawText(line, cx, uy, urlPaint);
        }

        // Rodap\u00e9: status (pode ser erro) ou lembrete.
        String msg = status;
        int col = statusColor;
        // Expiry is checked only when drawing. Because hintTick redraws every 3.5 s, an error
        // disappears within about 3.5 s after its 9 s run out.
        if (msg != null && statusUntil > 0 && System.currentTimeMillis() > statusUntil) {
            status = null;   // erro expirou -> some e volta ao hint
            msg = null;
        }
        // The hint is always grey, whatever colour the expired status had.
        if (msg == null) { msg = hint(); col = GREY; }
        statusPaint.setColor(col);
        float fy = cy + 0.785f * r;
        float tsz = 0.066f * r;
        float maxW = chord(r, 0.82f, round) * 0.90f;
        // Texto bem mais largo que a linha quebra em 2 linhas em vez de s\u00f3 encolher.
        statusPaint.setTextSize(tsz);
        // A line is split only when the text is over 1.25 times the width. It breaks at the last
        // space at or before the middle plus 4 characters. With no such space (-1) or a space at
        // index 0, one shrunk line is drawn instead.
        int brk = statusPaint.measureText(msg) <= maxW * 1.25f
            ? -1 : msg.lastIndexOf(' ', msg.length() / 2 + 4);
        if (brk > 0) {
            String l1 = msg.substring(0, brk);
            String l2 = msg.substring(brk + 1);
            float lineSize = tsz * 0.9f;
            fitText(statusPaint, l1, maxW, lineSize);
            float s1 = statusPaint.getTextSize();
            float chord2 = chord(r, 0.90f, round) * 0.90f;   // a segunda linha fica mais baixa (dy 0.9r)
            fitText(statusPaint, l2, chord2, lineSize);
            float s2 = statusPaint.getTextSize();
            // Both lines use the smaller of the two fitted sizes so they match.
            float size = Math.min(s1, s2);
            statusPaint.setTextSize(size);
            c.drawText(l1, cx, fy - size * 0.15f, statusPaint);
            c.drawText(l2, cx, fy + size * 1.05f, statusPaint);
        } else {
            fitText(statusPaint, msg, maxW, tsz);
            c.drawText(msg, cx, fy, statusPaint);
        }
    }
}
