/*
 * Makes detached copies of Hibernate-loaded entities with Beanlib and runs small lookups that
 * build those copies for work nodes. createHBReplicator builds a fresh replicator for each copy
 * call; it shares static caches of reader and setter methods and applies a fixed list of
 * transformer factories. The toDTO and copy methods pass property filters into that replicator.
 * ExclusionPropertyFilter and the prebuilt filters decide which properties are copied.
 * loadWorkNode chains getJobIdForNode and toDTOWorkNode, which copies a node together with its job
 * and then re-links the parent, batch and job references on the copies.
 */
package scanserver.util.hibernate;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.sf.beanlib.hibernate.HibernateBeanReplicator;
import net.sf.beanlib.hibernate5.HibernateBeanReplicatorImpl;
import net.sf.beanlib.provider.JavaBeanDetailedPropertyFilter;
import net.sf.beanlib.provider.collector.PrivateSetterMethodCollector;
import net.sf.beanlib.provider.finder.PrivateReaderMethodFinder;
import net.sf.beanlib.spi.BeanMethodCollector;
import net.sf.beanlib.spi.BeanMethodFinder;
import net.sf.beanlib.spi.CustomBeanTransformerSpi;
import net.sf.beanlib.spi.DetailedPropertyFilter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.hibernate.Session;
import org.hibernate.type.LongType;

import scanclient.model.Batch;
import scanclient.model.Job;
import scanclient.model.WNode;
import scanclient.model.auth.perm.CustomPermission;
import scanclient.util.Pair;

import daltetec.model.workflow.ClassificationStepConfiguration;
import daltetec.model.workflow.ProcessImpl;
import daltetec.util.BeanlibUtils;

import scanserver.model.JobPublishEntities;

public class HbHelpers {

    /**
     * Read on every createHBReplicator call, so changing it affects only replicators built
     * afterwards; when true, all replicators share the two static caching method finders below.
     */
    public static boolean USE_CACHE = true;

    private static final Logger logger = LogManager.getLogger(HbHelpers.class);
    private static final Logger loggerTiming = LogManager.getLogger("timings");

    /**
     * Builds a new replicator each time, so nothing but the static method caches is shared between
     * copy calls; caller factories are added after the eleven default factories, and passing none
     * leaves just the defaults.
     */
    private static HibernateBeanReplicator createHBReplicator(CustomBeanTransformerSpi.Factory... factories) {
        HibernateBeanReplicator hRep = new HibernateBeanReplicatorImpl();

        if ( USE_CACHE ) {
            hRep.initSetterMethodCollector(cachingPrivateSetterMethodCollector);
            hRep.initReaderMethodFinder(cachingPrivateReaderMethodFinder);
        }
        else {
            hRep.initSetterMethodCollector(new PrivateSetterMethodCollector());
            hRep.initReaderMethodFinder(new PrivateReaderMethodFinder());
        }


        // Raw list so that the default factories and the varargs array can be merged before being
        // turned back into a typed array.
        List lst= new ArrayList<>(Arrays.asList(
                new FieldTypeListItemTransformerTransformerFactory(),
                new FileTransformerFactory(),
                new ColorTransformerFactory(),
                new Rect2DTransformerFactory(),
                new UUIDTransformerFactory(),
                new RectangleTransformerFactory(),
                new Rectangle2DTransformerFactory(),
                new AffineTransformTransformerFactory(),
                new PerspectiveTransformTransformerFactory(),
                new EnumSetTransformerFactory(),
                new JavaClassTransformerFactory()
        ));
        // A null or empty varargs array adds nothing.
        if ( factories!=null && factories.length>0 )
            lst.addAll(Arrays.asList(factories));

        // Reuses the parameter to hold the merged array that the replicator needs.
        factories = new CustomBeanTransformerSpi.Factory[lst.size()];
        lst.toArray(factories);
        hRep.initCustomTransformerFactory(factories);

        return hRep;
    }

    /**
     * Caches looked-up reader methods per bean class and property name, including misses.
     */
    private static class CachingBeanMethodFinder implements BeanMethodFinder {

        /**
         * The key is the target's runtime class plus the property name, so the cache assumes the
         * wrapped finder's answer depends only on those two; Hibernate proxy subclasses get their
         * own entries.
         */
        private final Map<Pair<Class,String>, Method> cache = new ConcurrentHashMap<>();

        // marker for cached misses, since ConcurrentHashMap can't hold null values
        private static final Method NULL;

        static {
            try {
                // Any real Method object will do here, because find compares against it by
                // reference and never hands it out.
                NULL = Object.class.getMethod("hashCode");
            } catch (NoSuchMethodException e) {
                throw new IllegalStateException();
            }
        }

        /**
         * The wrapped finder is consulted once per key; after that, hits and recorded misses come
         * from the cache.
         */
        private final BeanMethodFinder finder;

        private CachingBeanMethodFinder(BeanMethodFinder finder) {
            this.finder = finder;
        }

        @Override
        public Method find(String propertyName, Object target) {
            Pair<Class, String> key = new Pair<>(target.getClass(), propertyName);
            // A get followed by put is not atomic, so two threads can both look up the same key;
            // the later put overwrites with an equivalent result.
            Method method = cache.get(key);
            if (method == null) {
                method = finder.find(propertyName, target);
                // Misses are stored as the sentinel so that a property with no reader is not
                // searched again on every copy.
                if (method == null)
                    method = NULL;
                cache.put(key, method);
            }
            // Turns the sentinel back into null, which is what callers of the finder interface
            // receive for a missing reader.
            return method != NULL ? method : null;

        }
    }
    /**
     * One instance for the whole class, so every replicator built with USE_CACHE on reads from and
     * fills the same cache.
     */
    private static CachingBeanMethodFinder cachingPrivateReaderMethodFinder = new CachingBeanMethodFinder(new PrivateReaderMethodFinder());

    /**
     * Caches collected setter methods per bean class.
     */
    private static class CachingBeanMethodCollector implements BeanMethodCollector {

        /**
         * Keyed by runtime class only, so the collected setters for the first bean of a class are
         * returned for every later bean of that class.
         */
        private final Map<Class,Method[]> cache = new ConcurrentHashMap<>();

        private final BeanMethodCollector collector;

        private CachingBeanMethodCollector(BeanMethodCollector collector) {
            this.collector = collector;
        }

        @Override
        public Method[] collect (Object bean) {
            Method[] methods = cache.get(bean.getClass());
            if (methods==null) {
                methods = collector.collect(bean);
                // The array is cached and handed out as is, so each caller sees the same array
                // instance.
                cache.put(bean.getClass(), methods);
            }
            return methods;
        }

        @Override
        public String getMethodPrefix() {
            return collector.getMethodPrefix();
        }
    }
    /**
     * Shared by all caching replicators, like the reader finder above.
     */
    private static CachingBeanMethodCollector cachingPrivateSetterMethodCollector = new CachingBeanMethodCollector(new PrivateSetterMethodCollector());


    /**
     * Bean replicates a persistent JPA entity into a clean bean without any references to the persistent entity.
     * <br/>
     * Copies null string properties as empty strings.
     * <br/>
     * Can only be called in a session
     */
    public static <T> T toDTO(T t) {
        return toDTO(t, null);
    }

    /**
     * Bean replicates a persistent JPA entity into a clean bean without any references to the persistent entity,
     * using the given property filter if not null.
     * <br/>
     * Copies null string properties as empty strings.
     * <br/>
     * Can only be called in a session
     */
    public static <T> T toDTO(T t, DetailedPropertyFilter filter) {
        if (t==null)
            return null;
        // No extra factories, so only the default transformers apply.
        HibernateBeanReplicator hRep = createHBReplicator();
        if ( filter!=null )
            hRep.initDetailedPropertyFilter(filter);
        // Copies the entity graph reachable from t through the replicator, which gives a result
        // typed as the input.
        T copy = hRep.copy(t);
        // After copying, null strings in the copy are replaced by empty strings; the cast keeps
        // the caller's type.
        return (T) BeanlibUtils.replaceNullWithEmptyStrings(copy);
    }

    /**
     * Excludes node count properties and the children of ancestors of the node being loaded.
     */
    static HbHelpers.ExclusionPropertyFilter workNodeLoadingFilter(WNode node) {
        // Built anew for each loaded node, because the lambda captures that node to decide which
        // ancestors to trim.
        return ExclusionPropertyFilter.create()
                .exclude((fromBean, propertyName) -> {
                    if ( fromBean instanceof WNode ) {
                        // The three count properties are dropped from every WNode in the graph,
                        // not just the loaded node.
                        if ( propertyName.equals("pageCount") || propertyName.equals("documentCount") || propertyName.equals("folderCount") )
                            return true;
                        if ( propertyName.equals("children") ) {
                            WNode fromNode = (WNode) fromBean;
                            // The equals check keeps the loaded node's own children; only other
                            // nodes that isNodeAncestor reports as its ancestors lose their
                            // children, so siblings of the path are not copied.
                            if ( !node.equals(fromNode) && node.isNodeAncestor(fromNode) ) {
                                logger.trace("Excluding children for node id={}, class={}", fromNode.getId(), fromNode.getClass());
                                return true;
                            }
                        }
                    }
                    return false;
                });
    }

    /**
     * A single shared instance; calling exclude on it adds to the rules for every later user.
     */
    public static HbHelpers.ExclusionPropertyFilter
        noClassificationProjectFilter = HbHelpers.ExclusionPropertyFilter.create()
            .exclude((fromBean, propertyName) -> {
                if ( fromBean instanceof ClassificationStepConfiguration && propertyName.equals("classificationProject") )
                    return true;
                return false;
            } );

    /**
     * Shared like the filter above; the property names are matched only when the source bean is a
     * ProcessImpl.
     */
    public static HbHelpers.ExclusionPropertyFilter
            noProcessDataTrxData = HbHelpers.ExclusionPropertyFilter.create()
            .exclude((fromBean, propertyName) ->
                fromBean instanceof ProcessImpl && (
                    propertyName.equals("workflow") ||
                    propertyName.equals("curStep") ||
                    propertyName.equals("savedNode") ||
                    propertyName.equals("batchDirDidNotExist") ||
                    propertyName.equals("selBranch") ||
                    propertyName.equals("fileTrxHandles")
                )
            );

    public static class ExclusionPropertyFilter extends JavaBeanDetailedPropertyFilter {

        /**
         * Property names per class; a class entry also applies to its subclasses, which is checked
         * in propagate.
         */
        Map<Class,List<String>> exclusions = new HashMap<>();
        /**
         * Checked in insertion order after the class table; the first one that returns true stops
         * the copy of that property.
         */
        List<Predicate> predicates = new ArrayList<>();

        public static ExclusionPropertyFilter create() {
            return new ExclusionPropertyFilter();
        }

        public ExclusionPropertyFilter exclude(Predicate predicate) {
            this.predicates.add(predicate);
            return this;
        }

        /**
         * Repeated calls for the same class append to its list, so duplicate names are kept but do
         * no harm to the contains check.
         */
        public ExclusionPropertyFilter exclude(Class c, String propertyName) {
            List<String> names = exclusions.get(c);
            if ( names==null )
                names = new ArrayList<>();
            names.add(propertyName);
            exclusions.put(c, names);
            return this;
        }

        @Override
        public boolean propagate(String propertyName, Object fromBean, Method readerMethod, Object toBean, Method setterMethod) {
            // The runtime class is used, so Hibernate proxies match entries for their entity
            // superclass through isAssignableFrom.
            Class beanClass = fromBean.getClass();
            Iterator<Map.Entry<Class,List<String>>> entries = exclusions.entrySet().iterator();
            while (entries.hasNext()) {
                Map.Entry<Class,List<String>> entry = entries.next();
                Class c = entry.getKey();
                // Example: an entry for WNode with "children" also blocks children on a Batch if
                // Batch is assignable to WNode.
                if ( c.isAssignableFrom(beanClass) ) {
                    List<String> names = entry.getValue();
                    if ( names!=null && names.contains(propertyName) )
                        return false;
                }
            }
            for ( Predicate p : predicates ) {
                if ( p.exclude(fromBean, propertyName) )
                    return false;
            }
            // A property that no rule excludes still has to pass the Beanlib JavaBean filter.
            return super.propagate(propertyName, fromBean, readerMethod, toBean, setterMethod);
        }

        public interface Predicate {
            boolean exclude(Object fromBean, String propertyName);
        }
    }

    /**
     * Bean replicates each persistent JPA entity of the list into a clean bean without any references to the persistent entity.
     * <br/>
     * Copies null string properties as empty strings.
     * <br/>
     * Can only be called in a session
     */
    public static <T> List<T> toDTOs(List<T> tt) {
        if (tt==null)
            return null;
        // Each element gets its own toDTO call and so its own replicator; copies of different
        // elements share no copied objects.
        List<T> rv = new ArrayList<>();
        for (T t : tt)
            rv.add(toDTO(t));
        return rv;
    }

    /**
     * Bean replicates the given persistent JPA entities, as a list, into clean beans without any references to the persistent entities.
     * <br/>
     * Can only be called in a session
     */
    public static <T> List<T> toDTOs(T... a) {
        // The arguments are wrapped in one list, and that list is copied as a single object
        // through toDTO.
        return toDTO(Arrays.asList(a));
    }


	/**
	 * Deep-copies the given object, skipping the id and uuid properties,
	 * and the uuidPart of custom permissions other than INSTANCE_ALL_STEPS.
	 *
	 * @param t
	 * 		The object to copy
	 *
	 * @return
	 *      Copy
	 */
	public static <T> T copyObjectAndResetIdAndUuid(T t) {
		HibernateBeanReplicator hRep = createHBReplicator();
		
		// The filter matches by property name, so any property called id or uuid on a bean the
		// filter sees is left unset in the copy.
		hRep.initDetailedPropertyFilter(new DetailedPropertyFilter() {
            @Override
            public boolean propagate(String propertyName, Object fromBean, Method readerMethod, Object toBean, Method setterMethod) {
                if (propertyName.equals("id") ||
                    propertyName.equals("uuid") )
                    return false;
                // uuidPart is kept only for the permission equal to INSTANCE_ALL_STEPS; every
                // other custom permission copies without it.
                if ( fromBean instanceof CustomPermission && propertyName.equals("uuidPart") &&
                        !fromBean.equals(CustomPermission.INSTANCE_ALL_STEPS))
                    return false;
                return true;
            }
        });
		return hRep.copy(t);
	}


    /**
     * Deep-copies a job for publishing, skipping the id and uuid properties
     * and any entity the publisher excludes from copying.
     */
    public static <T> T copyJobForPublishing(T t, JobPublishEntities.IJobPublisher jobPublisher) {
        // These three factories come after the defaults, so
        // FieldTypeListItemTransformerTransformerFactory appears twice in the final array.
        HibernateBeanReplicator hRep = createHBReplicator(
                new FieldTypeListItemTransformerTransformerFactory(),
                new BooleanAvailableAlwaysFalseTransformerFactory(),
                new SharedGlobalObjectTransformerFactory());

        hRep.initDetailedPropertyFilter(new DetailedPropertyFilter() {
            @Override
            public boolean propagate(String propertyName, Object fromBean, Method readerMethod, Object toBean, Method setterMethod) {
                // Checked before the id and uuid rule, so every property of a bean the publisher
                // rejects is skipped.
                if ( jobPublisher.doNotCopyEntity(fromBean) )
                    return false;
                if (propertyName.equals("id") ||
                        propertyName.equals("uuid") )
                    return false;

                return true;
            }
        });
        return hRep.copy(t);
    }

    public static long getJobIdForNode (Session hbSession, WNode node) {
        long start = System.currentTimeMillis();
        // The batch is found only if it is the node, its parent or its grandparent: for a
        // grandchild of a batch, n and pn are not 'B' and gpn is, so batchId is the grandparent's
        // id; deeper nodes give a null batchId and so a null jobId.
        Long jobId = (Long) hbSession.createSQLQuery(
                // the batch is the node itself, its parent or its grandparent
                "select b.jobId from " +
                "  (select " +
                "    case when n.ntype = 'B' then n.id " +
                "         when pn.ntype = 'B' then pn.id " +
                "         when gpn.ntype = 'B' then gpn.id " +
                "     end batchId, n.id " +
                "  from " +
                "    Nodes n " +
                "    left outer join Nodes pn on pn.id = n.pid " +
                "   left outer join Nodes gpn on gpn.id = pn.pid " +
                " where n.id = :nodeId " +
                " ) nb " +
                "  left outer join batches b on b.id = nb.batchId"
        ).addScalar("jobId", LongType.INSTANCE)
                .setParameter("nodeId", node.getId(), LongType.INSTANCE).
                        uniqueResult();

        // A null result means either no row for the node id or no batch within two levels.
        if ( jobId!=null ) {
            loggerTiming.debug("Found via sql query: jobId={} for nodeId={} in {} ms",
                    jobId, node.getId(), System.currentTimeMillis()-start);
        }
        else {
            // The fallback walks the entity graph through Hibernate, which can trigger lazy loads.
            jobId = node.getBatch().getJobId();
            loggerTiming.debug("Found via hibernate: jobId={} for nodeId={} in {} ms",
                    jobId, node.getId(), System.currentTimeMillis()-start);
        }

        // The return unboxes the Long, so a null from both lookups ends in a NullPointerException.
        return jobId;
    }

    public static WNode loadWorkNode(Session hbSession, long nodeId) {
        long start = System.currentTimeMillis();
        loggerTiming.debug("Loading work node with id={}", nodeId);
        // load can return an uninitialized proxy; the id is read from it before any copy is made.
        WNode node = hbSession.load(WNode.class, nodeId);

        long jobId = getJobIdForNode(hbSession, node);
        // The job is loaded by the entity name JobTpl with the id that getJobIdForNode found.
        Job job = (Job) hbSession.load("JobTpl", jobId);

        // Needs the session to stay open, since copying reads lazy properties of the node and the
        // job.
        WNode nodeDTO = toDTOWorkNode(node, job);

        loggerTiming.debug("Load and DTO for node id={}, class={}, batchId={}, jobId={} took {} ms",
                nodeDTO.getId(), node.getClass().getSimpleName(), nodeDTO.getBatch().getId(), nodeDTO.getJob().getId(),
                System.currentTimeMillis()-start);
        return nodeDTO;
    }

    public static <T extends WNode> T
    toDTOWorkNode(T node, Job job) {

        // The node goes first and the job second, so the copied list can be split by index below.
        List objs = new ArrayList(2);
        objs.add(node);
        if ( job!=null ) objs.add(job);
        HbHelpers.ExclusionPropertyFilter filter = HbHelpers.workNodeLoadingFilter(node);
        // Both objects are copied in a single call with the same ancestor-trimming filter.
        objs = HbHelpers.toDTO(objs, filter);
        // Index 0 is the node copy; the job copy exists only if a job was passed in.
        T nodeDTO = (T) objs.get(0);
        Job jobDTO = objs.size()>1 ? (Job)objs.get(1) : null;

        //re-add each node up the chain as a child of its parent
        WNode child = nodeDTO;
        WNode parent;
        // Because the filter dropped the ancestors' children, each copied ancestor now gets only
        // the child on the path; for a document D under folder F under batch B, D is added to F,
        // then F to B, and the loop ends at the top node.
        while (child!=null) {
            parent = (WNode) child.getParent();
            if (parent!=null) {
                child.setParent(null);
                parent.add(child);
            }
            child = parent;
        }
        //add in the batch parent-child relationship
        Batch batchDTO = nodeDTO.getBatch();
        // Points the copied batch back at the loaded node copy, which becomes its work node.
        if ( batchDTO!=null )
            batchDTO.setWorkNode(nodeDTO);
        //add in the job-batch parent-child relationship
        if ( jobDTO!=null )
            jobDTO.add(batchDTO);

        return nodeDTO;
    }


}
