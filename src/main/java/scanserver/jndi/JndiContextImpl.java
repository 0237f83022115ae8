/*
 * Keeps each context's bindings in its own concurrent map, with sub-contexts stored as
 * JndiContextImpl values in that map. Every string operation first walks parentOf to the context
 * owning the last atom, then acts on that context's map alone. The Name overloads convert with
 * toString and reuse the string versions. The environment is always empty, and listing, renaming,
 * name parsers and environment changes throw OperationNotSupportedException.
 */
package scanserver.jndi;

import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameClassPair;
import javax.naming.NameNotFoundException;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.NotContextException;
import javax.naming.OperationNotSupportedException;

/**
 * In-memory naming context of the process (see {@link JndiInitialContextFactoryImpl}). Compound
 * names are split at "/", so "java:comp/env/images.dir" walks the sub-contexts "java:comp" and "env".
 * Only creating, looking up, binding and unbinding names and sub-contexts is supported.
 */
public class JndiContextImpl implements Context {

    /**
     * A ConcurrentHashMap rejects null keys and values, so binding null fails with a
     * NullPointerException; single-map operations such as putIfAbsent are atomic.
     */
    private final Map<String, Object> bindings = new ConcurrentHashMap<>();
    /**
     * Empty for the root; for a sub-context, the slash-joined path from the root.
     */
    private final String nameInNamespace;

    public JndiContextImpl() {
        this("");
    }

    private JndiContextImpl(String nameInNamespace) {
        this.nameInNamespace = nameInNamespace;
    }

    /** The context holding the last atom of the name, walking (and checking) the ones before it. */
    private JndiContextImpl parentOf(String name) throws NamingException {
        // For "java:comp/env/images.dir" the atoms are java:comp, env and images.dir. The loop
        // visits only the first two, and a single-atom name returns this context itself. A missing
        // step throws NameNotFoundException with the full name, and a non-context step throws
        // NotContextException with that atom.
        JndiContextImpl ctx = this;
        String[] atoms = atoms(name);
        for (int i = 0; i < atoms.length - 1; i++) {
            Object o = ctx.bindings.get(atoms[i]);
            if (o == null) {
                throw new NameNotFoundException(name);
            }
            if (!(o instanceof JndiContextImpl)) {
                throw new NotContextException(atoms[i]);
            }
            ctx = (JndiContextImpl) o;
        }
        return ctx;
    }

    private static String[] atoms(String name) throws NamingException {
        // Leading and trailing slashes are stripped and runs of slashes count as one, so "/a//b/"
        // gives a and b. Both "" and "///" leave a single empty atom and are rejected as an empty
        // name.
        String[] atoms = name.replaceAll("^/+|/+$", "").split("/+");
        if (atoms.length == 0 || atoms[0].isEmpty()) {
            throw new NamingException("Empty name");
        }
        return atoms;
    }

    private static String last(String name) throws NamingException {
        String[] atoms = atoms(name);
        return atoms[atoms.length - 1];
    }

    @Override
    public Object lookup(String name) throws NamingException {
        // Only the truly empty string returns this context; "/" goes through atoms() and fails as
        // an empty name.
        if (name.isEmpty()) {
            return this;
        }
        Object o = parentOf(name).bindings.get(last(name));
        if (o == null) {
            throw new NameNotFoundException(name);
        }
        return o;
    }

    @Override
    public void bind(String name, Object obj) throws NamingException {
        // putIfAbsent makes the check and the bind one step, so two concurrent binds of the same
        // name cannot both succeed.
        if (parentOf(name).bindings.putIfAbsent(last(name), obj) != null) {
            throw new NameAlreadyBoundException(name);
        }
    }

    @Override
    public void rebind(String name, Object obj) throws NamingException {
        // Overwrites silently, but missing intermediate contexts still throw.
        parentOf(name).bindings.put(last(name), obj);
    }

    @Override
    public void unbind(String name) throws NamingException {
        // Removing a name that is not bound is ignored; only a missing or non-context intermediate
        // step throws.
        parentOf(name).bindings.remove(last(name));
    }

    @Override
    public Context createSubcontext(String name) throws NamingException {
        // The path is built from the raw name, so "a/b" created in the root is named "a/b". If
        // bind throws NameAlreadyBoundException, the new context is discarded.
        JndiContextImpl sub = new JndiContextImpl(nameInNamespace.isEmpty() ? name : nameInNamespace + "/" + name);
        bind(name, sub);
        return sub;
    }

    @Override
    public void destroySubcontext(String name) throws NamingException {
        // lookup throws NameNotFoundException for an unbound name. The sub-context is removed even
        // if it still holds bindings, and they go with it.
        if (!(lookup(name) instanceof JndiContextImpl)) {
            throw new NotContextException(name);
        }
        unbind(name);
    }

    @Override
    public Object lookup(Name name) throws NamingException {
        // A CompositeName's toString joins its components with "/", which matches the splitting
        // done in atoms().
        return lookup(name.toString());
    }

    @Override
    public void bind(Name name, Object obj) throws NamingException {
        bind(name.toString(), obj);
    }

    @Override
    public void rebind(Name name, Object obj) throws NamingException {
        rebind(name.toString(), obj);
    }

    @Override
    public void unbind(Name name) throws NamingException {
        unbind(name.toString());
    }

    @Override
    public Context createSubcontext(Name name) throws NamingException {
        return createSubcontext(name.toString());
    }

    @Override
    public void destroySubcontext(Name name) throws NamingException {
        destroySubcontext(name.toString());
    }

    @Override
    public void rename(Name oldName, Name newName) throws NamingException {
        throw new OperationNotSupportedException();
    }

    @Override
    public void rename(String oldName, String newName) throws NamingException {
        throw new OperationNotSupportedException();
    }

    @Override
    public NamingEnumeration<NameClassPair> list(Name name) throws NamingException {
        throw new OperationNotSupportedException();
    }

    @Override
    public NamingEnumeration<NameClassPair> list(String name) throws NamingException {
        throw new OperationNotSupportedException();
    }

    @Override
    public NamingEnumeration<javax.naming.Binding> listBindings(Name name) throws NamingException {
        throw new OperationNotSupportedException();
    }

    @Override
    public NamingEnumeration<javax.naming.Binding> listBindings(String name) throws NamingException {
        throw new OperationNotSupportedException();
    }

    @Override
    public Object lookupLink(Name name) throws NamingException {
        // Links are never stored, so resolving one is an ordinary lookup.
        return lookup(name);
    }

    @Override
    public Object lookupLink(String name) throws NamingException {
        return lookup(name);
    }

    @Override
    public NameParser getNameParser(Name name) throws NamingException {
        throw new OperationNotSupportedException();
    }

    @Override
    public NameParser getNameParser(String name) throws NamingException {
        throw new OperationNotSupportedException();
    }

    @Override
    public Name composeName(Name name, Name prefix) throws NamingException {
        // The prefix is cloned first so the caller's Name is not modified by addAll.
        return ((Name) prefix.clone()).addAll(name);
    }

    @Override
    public String composeName(String name, String prefix) throws NamingException {
        return prefix.isEmpty() ? name : prefix + "/" + name;
    }

    @Override
    public Object addToEnvironment(String propName, Object propVal) throws NamingException {
        throw new OperationNotSupportedException();
    }

    @Override
    public Object removeFromEnvironment(String propName) throws NamingException {
        throw new OperationNotSupportedException();
    }

    @Override
    public Hashtable<?, ?> getEnvironment() throws NamingException {
        // A fresh empty table on each call; nothing is ever stored in the environment.
        return new Hashtable<>();
    }

    @Override
    public void close() throws NamingException {
    }

    @Override
    public String getNameInNamespace() throws NamingException {
        return nameInNamespace;
    }
}
