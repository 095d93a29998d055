/*
 * Holds the word lists and helpers for turning source text into HTML spans with syn- classes. An
 * instance records its language, whether that language starts comments with '#', and tokenizer
 * state fields that start at their defaults. The static helpers test for PostScript-style
 * delimiters and append escaped tokens, wrapped or not, to a StringBuilder.
 */
package app.reader;

import java.util.Arrays;
import java.util.HashSet;

import org.jsoup.nodes.Entities;

public final class SyntaxHighlighter {
    /**
     * PostScript operator names split on single spaces; membership checks are exact and
     * case-sensitive.
     */
    public static final HashSet POSTSCRIPT_OPERATORS = new HashSet(Arrays.asList("def bind dup exch pop copy index roll clear count mark cleartomark add sub mul div idiv mod neg abs sqrt exp sin cos atan eq ne gt ge lt le and or not if ifelse for repeat loop exit forall array dict begin end get put load store where known currentdict save restore gsave grestore newpath closepath moveto lineto curveto rmoveto rlineto arc arcn stroke fill eofill clip eoclip setlinewidth setdash setgray setrgbcolor setcmykcolor translate scale rotate concat matrix findfont scalefont setfont selectfont show ashow widthshow stringwidth showpage copypage image imagemask colorimage setpagedevice true false null string length cvn cvs cvi cvr cvx executeonly readonly exec stopped stop currentfile read readline readstring writestring filter file run print flush".split(" ")));
    /**
     * Keywords pooled from many languages; words repeated in the string collapse to one entry in
     * the HashSet.
     */
    public static final HashSet KEYWORDS = new HashSet(Arrays.asList("if else elif elseif endif then fi for foreach while do done until switch case default break continue return yield try catch finally throw throws except raise with as in is not and or xor true false null none nil undefined yes no on off function def class struct enum interface extends implements public private protected static final const let var val new this self super import from export package namespace using include require use echo print async await void int long float double boolean string char bool auto type match fn pub mut impl trait select insert update delete create drop alter table where join left right inner outer group order by having limit union distinct values into set begin end commit rollback query mutation subscription fragment syntax message service rpc optional repeated required module endmodule local endfunction lambda pass assert del global nonlocal async await template typename virtual override readonly sealed data object when fun suspend get put end sub dim rem call goto exit setlocal endlocal param process foreach begin function filter workflow configuration define defined pragma include_once require_once database grant revoke index primary key references unique check constraint exists between like asc desc descending ascending nulls replace merge truncate explain analyze optimize procedure trigger view cursor declare fetch open close transaction savepoint release union all intersect except cast coalesce count sum min max avg nullif exists instanceof typeof delete debugger instanceof constructor string number bigint symbol unknown never any interface keyof infer declare abstract record init func guard defer protocol extension range map chan make append len int64 float64".split(" ")));
    public int parenDepth;
    public String pendingEnd;
    public boolean escaped;
    public boolean inLineComment;
    public final String language;
    public String pendingStyle;
    public final boolean hashComments;

    public SyntaxHighlighter(String language) {
        this.language = language;
        // Exact, case-sensitive match against these codes: "py" sets hashComments, but "PY" or
        // a null language does not.
        boolean hashLang = (Arrays.asList(new String[]{"py", "rb", "pl", "r", "sh", "bash", "zsh", "ps1", "yaml", "yml", "toml", "ini", "cfg", "conf", "properties", "env", "php", "graphql", "gql"}).contains(language));
        this.hashComments = hashLang;
    }

    public static boolean isDelimiter(char c) {
        // True for whitespace and for the characters ( ) < > [ ] { } / %.
        return Character.isWhitespace(c) || "()<>[]{}/%".indexOf((int)c) >= 0;
    }

    public static void appendSpan(StringBuilder output, String type, String text) {
        String escaped = Entities.escape(text);
        // A null type emits plain escaped text; type "kw" with text "def" gives <span
        // class="syn-kw">def</span>, and the type itself is inserted unescaped.
        if (type == null) {
            output.append(escaped);
        } else {
            output.append("<span class=\"syn-").append(type).append("\">").append(escaped).append("</span>");
        }
    }
}
