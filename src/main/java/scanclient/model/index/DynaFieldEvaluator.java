package scanclient.model.index;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import scanclient.model.Batch;
import scanclient.model.Document;
import scanclient.model.Page;
import scanclient.model.WNode;
import scanclient.model.auth.User;

/**
 * Evaluates expressions with variables "${Name}" or "${Name:argument}" for a node. A variable is,
 * in this order: a built-in variable (VAR), an index field of the node or one of its ancestors,
 * the value of the caller's callback, the value of a registered default callback. An unknown
 * variable stays as written.
 */
public class DynaFieldEvaluator {

    private static final Pattern VARIABLE = Pattern.compile("\\$\\{([^}]*)\\}");

    /** Default callbacks, asked when nothing else knows a variable. */
    private static final List<IEvalCB> defaultCallbacks = new CopyOnWriteArrayList<>();
    private static volatile User currentUser;

    /** The built-in variables. */
    public enum VAR {
        /** id of the node */
        ID,
        BatchID,
        DocumentID,
        /** 1-based position of the document in the batch */
        DocumentIndex,
        /** 1-based position of the page in its document */
        PageIndex,
        /** now, formatted with the argument (SimpleDateFormat) when there is one */
        CurrentDate,
        /** the user registered with registerCurrentUser */
        UserName,
        /** the next value of the database counter named by the argument */
        Counter
    }

    /** Resolves a variable; returns null when it does not know it. */
    public interface IEvalCB {
        Object eval(WNode wnode, String varname, boolean asString);
    }

    /** Hands out the next value of a named counter. */
    public interface ICounterVarCB {
        long getNextId(String domain);
    }

    public DynaFieldEvaluator() {
    }

    public static void registerDefaultEvalCallback(IEvalCB cb) {
        defaultCallbacks.add(cb);
    }

    public static void registerCurrentUser(User user) {
        currentUser = user;
    }

    /**
     * A callback resolving "${Counter:name}" with the counter source.
     */
    public static IEvalCB createEvalCBForCounterVAR(ICounterVarCB counterCB) {
        return (wnode, varname, asString) -> {
            if (!VAR.Counter.name().equals(variableName(varname))) {
                return null;
            }
            long next = counterCB.getNextId(argument(varname));
            return asString ? String.valueOf(next) : next;
        };
    }

    /**
     * The name of a variable: "${Name:argument}" or "Name:argument" gives "Name".
     */
    public static String variableName(String var) {
        String v = var.startsWith("${") && var.endsWith("}") ? var.substring(2, var.length() - 1) : var;
        int colon = v.indexOf(':');
        return (colon >= 0 ? v.substring(0, colon) : v).trim();
    }

    private static String argument(String var) {
        int colon = var.indexOf(':');
        return colon >= 0 ? var.substring(colon + 1) : null;
    }

    /**
     * The value of an expression that is one variable, as an object; any other expression is
     * returned as it is.
     */
    public Object evalAsObject(WNode node, String expression, IEvalCB cb) {
        if (expression == null) {
            return null;
        }
        Matcher m = VARIABLE.matcher(expression);
        if (m.matches()) {
            return value(node, m.group(1), cb, false);
        }
        return expression;
    }

    /**
     * The expression with each known variable replaced by its text.
     */
    public String eval(WNode node, String expression, IEvalCB cb) {
        if (expression == null) {
            return null;
        }
        Matcher m = VARIABLE.matcher(expression);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            Object v = value(node, m.group(1), cb, true);
            m.appendReplacement(sb, Matcher.quoteReplacement(v != null ? v.toString() : m.group()));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    private Object value(WNode node, String var, IEvalCB cb, boolean asString) {
        Object v = builtIn(node, variableName(var), argument(var));
        if (v == null) {
            v = fieldValue(node, variableName(var));
        }
        if (v == null && cb != null) {
            v = cb.eval(node, var, asString);
        }
        for (int i = 0; v == null && i < defaultCallbacks.size(); i++) {
            v = defaultCallbacks.get(i).eval(node, var, asString);
        }
        return v != null && asString ? v.toString() : v;
    }

    private static Object builtIn(WNode node, String name, String arg) {
        VAR var;
        try {
            var = VAR.valueOf(name);
        } catch (IllegalArgumentException ex) {
            return null;
        }
        switch (var) {
            case ID:
                return node != null ? node.getId() : null;
            case BatchID:
                return node != null && node.getBatch() != null ? node.getBatch().getId() : null;
            case DocumentID: {
                Document doc = node != null ? (Document) node.getParentOfClass(Document.class) : null;
                return doc != null ? doc.getId() : null;
            }
            case DocumentIndex: {
                Document doc = node != null ? (Document) node.getParentOfClass(Document.class) : null;
                Batch batch = node != null ? node.getBatch() : null;
                return doc != null && batch != null ? batch.getDocuments().indexOf(doc) + 1 : null;
            }
            case PageIndex: {
                Page page = node != null ? (Page) node.getParentOfClass(Page.class) : null;
                Document doc = page != null ? (Document) page.getParentOfClass(Document.class) : null;
                return doc != null ? doc.getPages().indexOf(page) + 1 : null;
            }
            case CurrentDate:
                return arg != null ? new SimpleDateFormat(arg).format(new Date()) : new Date();
            case UserName:
                return currentUser != null ? currentUser.getUserName() : null;
            default:
                return null;
        }
    }

    /**
     * The value of the index field of that name on the node or the nearest ancestor having it.
     */
    private static String fieldValue(WNode node, String name) {
        for (WNode n = node; n != null; n = n.getParent() instanceof WNode ? (WNode) n.getParent() : null) {
            if (n.getIndexClass() != null) {
                for (Field f : n.getIndexClass().getFields()) {
                    if (f.getName().equals(name)) {
                        return n.getFieldValue(f);
                    }
                }
            }
        }
        return null;
    }
}
