/*
 * exportDrafts writes one file per document and hands each one's json_data to toHtml. toHtml wraps
 * the body in a page and calls appendOps, which walks the ops. appendOps splits text inserts at
 * each newline: the text before it goes through appendInline, and the newline closes the line
 * through appendLine with that op's attributes. All four builders share the line buffer and the
 * one-slot openList, so consecutive list lines of the same kind end up in a single list element.
 * Image embeds resolve their source through imageSource.
 */
package com.cyvivan.apk.db;

import android.text.TextUtils;
import android.util.Log;

import com.cyvivan.apk.model.sync.book_draft_rts;
import com.cyvivan.apk.utils.TOOLS;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Writes rich-text documents (Quill deltas in json_data: {"ops": [...], "media_map": {...}}) as
 * HTML files for the book backup. Each file is named "index┊title.html" in document order.
 */
public class DraftHtmlExporter {

    private static final String MEDIA_PREFIX = "media://";

    /**
     * Returns how many files were written; a document whose file cannot be written is logged and
     * not counted.
     */
    public int exportDrafts(List<book_draft_rts> drafts, String dir) {
        // If the folder cannot be made, each file write fails and is logged, and the method
        // returns 0.
        File folder = new File(dir);
        folder.mkdirs();
        int count = 0;
        for (int i = 0; i < drafts.size(); i++) {
            book_draft_rts draft = drafts.get(i);
            String title = TextUtils.isEmpty(draft.getTitle()) ? "未命名文档" : draft.getTitle();
            // Numbering starts at 1. The index keeps the files in document order and keeps two
            // documents with the same title in separate files.
            File file = new File(folder, (i + 1) + "┊" + TOOLS.covertFileNameString(title) + ".html");
            // The writer is closed even when writing fails. The count only goes up after the whole
            // page has been written.
            try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
                writer.write(toHtml(title, draft.getJson_data()));
                count++;
            } catch (IOException e) {
                Log.e("hantu", "导出文档失败: " + file.getPath(), e);
            }
        }
        return count;
    }

    private String toHtml(String title, String jsonData) {
        StringBuilder html = new StringBuilder();
        html.append("<!DOCTYPE html>\n<html>\n<head>\n<meta charset=\"utf-8\">\n<title>")
                .append(escape(title))
                .append("</title>\n</head>\n<body>\n");
        // A null or empty json_data gives a page with a title and an empty body.
        if (!TextUtils.isEmpty(jsonData)) {
            try {
                JSONObject root = new JSONObject(jsonData);
                // If the "ops" key is missing, a null array is passed and appendOps writes
                // nothing.
                appendOps(html, root.optJSONArray("ops"), root.optJSONObject("media_map"));
            } catch (JSONException e) {
                // Content that is not a delta leaves the body empty.
                Log.e("hantu", "文档内容无法解析: " + title, e);
            }
        }
        html.append("</body>\n</html>\n");
        return html.toString();
    }

    /**
     * A delta keeps the attributes of a line (header, list, quote, alignment) on the "\n" that
     * ends it; inline attributes sit on the text itself.
     */
    private void appendOps(StringBuilder html, JSONArray ops, JSONObject mediaMap) {
        if (ops == null) {
            return;
        }
        StringBuilder line = new StringBuilder();
        // A one-element array lets appendLine open or close the list tag and have the change seen
        // by later lines.
        String[] openList = {null};
        for (int i = 0; i < ops.length(); i++) {
            JSONObject op = ops.optJSONObject(i);
            if (op == null) {
                continue;
            }
            Object insert = op.opt("insert");
            JSONObject attributes = op.optJSONObject("attributes");
            if (insert instanceof String) {
                String text = (String) insert;
                int start = 0;
                int end;
                // The op's attributes are used for both the inline text and the line it closes. So
                // {"insert":"Title"} followed by {"insert":"\n","attributes":{"header":1}} gives
                // <h1>Title</h1>, with "Title" plain.
                while ((end = text.indexOf('\n', start)) >= 0) {
                    appendInline(line, text.substring(start, end), attributes);
                    appendLine(html, line, attributes, openList);
                    start = end + 1;
                }
                appendInline(line, text.substring(start), attributes);
            } else if (insert instanceof JSONObject) {
                // Embeds other than images, and images with an empty source, add nothing.
                String image = ((JSONObject) insert).optString("image", "");
                if (!TextUtils.isEmpty(image)) {
                    line.append("<img src=\"").append(escape(imageSource(image, mediaMap))).append("\">");
                }
            }
        }
        // Text after the last newline becomes a plain paragraph with no line attributes.
        if (line.length() > 0) {
            appendLine(html, line, null, openList);
        }
        // A list still open after the last line is closed here.
        if (openList[0] != null) {
            html.append("</").append(openList[0]).append(">\n");
        }
    }

    private void appendLine(StringBuilder html, StringBuilder line, JSONObject attributes, String[] openList) {
        String list = attributes == null ? "" : attributes.optString("list", "");
        // Only "ordered" gives ol. Every other list value, such as bullet, checked or unchecked,
        // gives ul.
        String listTag = list.isEmpty() ? null : ("ordered".equals(list) ? "ol" : "ul");
        // A line of another list kind, or a non-list line, closes the open list first. An ordered
        // line followed by a bullet line writes </ol> and then <ul>.
        if (openList[0] != null && !openList[0].equals(listTag)) {
            html.append("</").append(openList[0]).append(">\n");
            openList[0] = null;
        }
        String style = "";
        String align = attributes == null ? "" : attributes.optString("align", "");
        if (!align.isEmpty()) {
            style = " style=\"text-align:" + escape(align) + "\"";
        }
        if (listTag != null) {
            if (openList[0] == null) {
                html.append("<").append(listTag).append(">\n");
                openList[0] = listTag;
            }
            String mark = "checked".equals(list) ? "☑ " : ("unchecked".equals(list) ? "☐ " : "");
            html.append("<li").append(style).append(">").append(mark).append(line).append("</li>\n");
        } else {
            String tag = "p";
            if (attributes != null) {
                int header = attributes.optInt("header", 0);
                // Headers outside 1 to 6 are ignored. A header wins over blockquote, and
                // blockquote wins over code-block.
                if (header >= 1 && header <= 6) {
                    tag = "h" + header;
                } else if (attributes.has("blockquote")) {
                    tag = "blockquote";
                } else if (attributes.has("code-block")) {
                    tag = "pre";
                }
            }
            // An empty line becomes <br> so it still shows as a blank line.
            html.append("<").append(tag).append(style).append(">")
                    .append(line.length() == 0 ? "<br>" : line)
                    .append("</").append(tag).append(">\n");
        }
        line.setLength(0);
    }

    private void appendInline(StringBuilder line, String text, JSONObject attributes) {
        if (text.isEmpty()) {
            return;
        }
        // The text is escaped before any tags are wrapped around it, so characters in the content
        // cannot form markup.
        String html = escape(text);
        if (attributes != null) {
            // Each attribute wraps the previous result, so code ends up innermost and a link
            // outermost. Bold plus italic on "x" gives <em><strong>x</strong></em>.
            if (attributes.optBoolean("code")) html = "<code>" + html + "</code>";
            if (attributes.optBoolean("bold")) html = "<strong>" + html + "</strong>";
            if (attributes.optBoolean("italic")) html = "<em>" + html + "</em>";
            if (attributes.optBoolean("underline")) html = "<u>" + html + "</u>";
            if (attributes.optBoolean("strike")) html = "<s>" + html + "</s>";
            String script = attributes.optString("script", "");
            if ("sub".equals(script)) html = "<sub>" + html + "</sub>";
            if ("super".equals(script)) html = "<sup>" + html + "</sup>";
            String style = "";
            if (!attributes.optString("color", "").isEmpty()) {
                style += "color:" + attributes.optString("color") + ";";
            }
            if (!attributes.optString("background", "").isEmpty()) {
                style += "background-color:" + attributes.optString("background") + ";";
            }
            // The colour values are escaped as a whole, so a quote inside them cannot end the
            // style attribute.
            if (!style.isEmpty()) html = "<span style=\"" + escape(style) + "\">" + html + "</span>";
            String link = attributes.optString("link", "");
            if (!link.isEmpty()) html = "<a href=\"" + escape(link) + "\">" + html + "</a>";
        }
        line.append(html);
    }

    /**
     * "media://uuid" points into media_map, whose entry holds the stored image's storage_url;
     * any other source is kept as written.
     */
    private String imageSource(String image, JSONObject mediaMap) {
        if (image.startsWith(MEDIA_PREFIX) && mediaMap != null) {
            JSONObject media = mediaMap.optJSONObject(image.substring(MEDIA_PREFIX.length()));
            if (media != null && !media.optString("storage_url", "").isEmpty()) {
                return media.optString("storage_url");
            }
        }
        return image;
    }

    private static String escape(String text) {
        // The ampersand is replaced first. Otherwise the "&" in "&lt;" would be escaped again to
        // "&amp;lt;".
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
