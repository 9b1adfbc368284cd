/*
 * Holds a two-language sentence table and builds the upload page that the watch's HTTP server
 * returns. t picks the Portuguese or English sentence for a key. html(lang, game) HTML-escapes
 * each inserted text and embeds a script that sends the chosen files to /upload one after another.
 * For each file the script first sends an empty probe, then resumes from the "have" value in the
 * answer. The query parameters it sends (name, size, pos, batch, last, offset, total) are the ones
 * RomInbox.serve reads back.
 */
package com.calbevex.wear;

import java.util.HashMap;
import java.util.Map;

/** The watch's sentences for the sender and the screen, and the upload page it serves. */
final class Page {

    /**
     * Each value is a two-element array, index 0 Portuguese and index 1 English, as t reads it.
     * The keys are also the keys carried by RomInbox.Refused, so a refusal becomes a sentence
     * through t.
     */
    private static final Map<String, String[]> TEXT = new HashMap<>();

    static {
        // {Portuguese, English}
        TEXT.put("notRom", new String[]{
                "Isso n\u00e3o \u00e9 uma imagem de disco. Envie .bin + .cue, .img ou .chd (sem .zip, .7z, .rar, .pbp ou .ecm).",
                "That is not a disc image. Send .bin + .cue, .img or .chd (no .zip, .7z, .rar, .pbp or .ecm)."});
        TEXT.put("isoNotRaw", new String[]{
                "Esse .iso tem setores de 2048 bytes. Envie a imagem completa (.bin + .cue).",
                "That .iso has 2048-byte sectors. Send the full raw image (.bin + .cue)."});
        TEXT.put("cueAlone", new String[]{
                "O .cue chegou sem o seu .bin. Envie os dois juntos.",
                "The .cue came without its .bin. Send both together."});
        TEXT.put("wrongGame", new String[]{
                "Esse disco \u00e9 de outro jogo.",
                "That disc is from another game."});
        TEXT.put("needDisc1", new String[]{
                "Falta o Disco 1. Envie o Disco 1 primeiro.",
                "Disc 1 is missing. Send Disc 1 first."});
        TEXT.put("chdUnsupported", new String[]{
                "Este rel\u00f3gio n\u00e3o converte .chd. Envie .bin + .cue.",
                "This watch cannot convert .chd. Send .bin + .cue."});
        TEXT.put("chdFail", new String[]{
                "O .chd est\u00e1 danificado ou n\u00e3o \u00e9 um CD.",
                "The .chd is damaged or not a CD."});
        TEXT.put("cut", new String[]{
                "A transfer\u00eancia caiu. Continuando de onde parou.",
                "The transfer was cut. Resuming where it stopped."});
        TEXT.put("tooBig", new String[]{
                "Arquivo grande demais.",
                "File too large."});
        TEXT.put("noSpace", new String[]{
                "Sem espa\u00e7o no rel\u00f3gio.",
                "Not enough room on the watch."});
        TEXT.put("busy", new String[]{
                "O rel\u00f3gio est\u00e1 instalando outro envio. Aguarde.",
                "The watch is installing another upload. Please wait."});
        // Has no ending punctuation because RomInbox.install appends " N%" to it while the install
        // reports progress.
        TEXT.put("installing", new String[]{"Preparando o jogo", "Preparing the game"});
        TEXT.put("received", new String[]{
                "ROM recebida! Abrindo o jogo...",
                "ROM received! Starting game..."});
        TEXT.put("hotspotFail", new String[]{
                "N\u00e3o foi poss\u00edvel criar a rede do rel\u00f3gio.",
                "Could not start the watch network."});
        TEXT.put("hotspotDenied", new String[]{
                "Sem permiss\u00e3o para criar a rede do rel\u00f3gio.",
                "No permission to start the watch network."});
        TEXT.put("choose", new String[]{"Escolher arquivos", "Choose files"});
        TEXT.put("send", new String[]{"Enviar", "Send"});
        TEXT.put("sending", new String[]{"Enviando", "Sending"});
    }

    /**
     * Only static members, so no instances are made.
     */
    private Page() {}

    /** The sentence for key in Portuguese for "pt", English otherwise; the key itself if unknown. */
    static String t(String lang, String key) {
        // Example: t("pt", "send") gives "Enviar", t("fr", "send") gives "Send", and t("en",
        // "nope") gives "nope".
        String[] pair = TEXT.get(key);
        if (pair == null) return key;
        // Only the exact code "pt" selects Portuguese; every other language falls back to English.
        return "pt".equals(lang) ? pair[0] : pair[1];
    }

    /**
     * "&" is replaced first, so the entities added by the later replacements are not escaped a
     * second time; for example "a<b" becomes "a&lt;b". Every attribute on the page is
     * double-quoted, which is why the double quote is escaped.
     */
    private static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;");
    }

    /** The upload page in the user's language. */
    static String html(String lang, String game) {
        // Masks off the top byte and prints six hex digits; for example 0xFF33AA55 becomes
        // "#33AA55".
        String accent = String.format("#%06X", RomInboxConfig.ACCENT & 0xFFFFFF);
        // Script flow: sendFile passes an ok answer to next. It shows the message and stops on a
        // refusal without retry. It gives up after 30 tries. On a network failure it waits 1.5 s
        // and probes again, and on a retry answer it resumes at r.have. The progress bar counts
        // earlier files' bytes through off; for files of 300 and 700 bytes, 50 bytes into the
        // second shows (300+0+50)*100/1000 = 35%. Math.max(1, total) avoids a division by zero.
        // All files share one batch id, and only the final file has last=1.
        return "<!DOCTYPE html><html lang=\"" + html(lang) + "\"><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width,initial-scale=1\">"
                + "<title>" + html(game) + "</title><style>"
                + "body{background:#000;color:#eee;font-family:sans-serif;max-width:32em;margin:2em auto;padding:0 1em}"
                + "h1{color:" + accent + "}button{background:" + accent + ";border:0;padding:.7em 1.4em;font-size:1em}"
                + "#bar{height:1em;background:#333}#fill{height:100%;width:0;background:" + accent + "}"
                + ".err{color:#ff7366}.ok{color:#66f28c}</style></head><body>"
                + "<h1>" + html(game) + "</h1><p>" + html(RomInboxConfig.hint(lang)) + "</p>"
                + "<p><label>" + html(t(lang, "choose")) + ": <input id=\"files\" type=\"file\" accept=\""
                + html(RomInboxConfig.ACCEPT) + "\"" + (RomInboxConfig.MULTI ? " multiple" : "") + "></label></p>"
                + "<p><button id=\"go\">" + html(t(lang, "send")) + "</button></p>"
                + "<div id=\"bar\"><div id=\"fill\"></div></div><p id=\"msg\"></p>"
                + "<script>"
                + "var SENDING=" + js(t(lang, "sending")) + ";"
                + "function $(i){return document.getElementById(i)}"
                + "function say(t,c){$('msg').textContent=t;$('msg').className=c||''}"
                + "function post(f,pos,probe,c,done){var x=new XMLHttpRequest();"
                + "x.open('POST','/upload?name='+encodeURIComponent(f.name)+'&size='+f.size+'&pos='+pos"
                + "+'&batch='+c.batch+'&last='+c.last+'&offset='+c.off+'&total='+c.total);"
                + "x.upload.onprogress=function(e){var p=Math.floor((c.off+pos+e.loaded)*100/Math.max(1,c.total));"
                + "$('fill').style.width=p+'%';say(SENDING+' '+f.name+' '+p+'%')};"
                + "x.onload=function(){try{done(JSON.parse(x.responseText))}catch(e){done(null)}};"
                + "x.onerror=function(){done(null)};x.send(probe?'':f.slice(pos))}"
                // Each file starts with an empty probe: the answer's "have" says where to go on.
                + "function sendFile(f,c,next){var tries=0;"
                + "function step(r){if(r&&r.ok){next(r);return}"
                + "if(r&&!r.retry){say(r.msg,'err');return}"
                + "if(++tries>30){say(r?r.msg:'?','err');return}"
                + "if(!r){setTimeout(function(){post(f,0,true,c,step)},1500);return}"
                + "post(f,r.have,false,c,step)}"
                + "post(f,0,true,c,step)}"
                + "$('go').onclick=function(){var fs=Array.prototype.slice.call($('files').files);"
                + "if(!fs.length)return;var total=0;fs.forEach(function(f){total+=f.size});"
                + "var batch=Date.now().toString(36)+Math.random().toString(36).slice(2,6);var off=0;"
                + "(function one(i){var f=fs[i];var c={batch:batch,last:i==fs.length-1?1:0,off:off,total:total};"
                + "sendFile(f,c,function(r){off+=f.size;if(i+1<fs.length)one(i+1);"
                + "else{$('fill').style.width='100%';say(r.msg,'ok')}})})(0)}"
                + "</script></body></html>";
    }

    /**
     * Wraps the JSON-escaped text in double quotes, giving a JavaScript string literal for the
     * script.
     */
    private static String js(String s) {
        return "\"" + RomInbox.jesc(s) + "\"";
    }
}
