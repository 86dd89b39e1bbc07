/*
 * Builds objects by reflection and fills their @Inject fields, reusing instances registered by
 * class or reachable through a bind pairing in either direction. create constructs the class,
 * walks its fields up the class hierarchy, and for each injected field takes an existing instance
 * or recursively creates one with the field's args as constructor arguments. Created dependencies
 * are not stored, so each such field gets a new object; the top object is stored only on request,
 * and init runs after all fields are set.
 */
package app.sync;

import de.ixvirex.rpdb.shared.inject.Inject;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class DependencyInjector {

    @Inject(args = "InjectionFactory")
    private AbstractLogger logger;

    /**
     * Also holds an object while its own dependencies are being created, so they can be given it.
     */
    HashMap<Class<?>, Object> instances = new HashMap<>();
    HashMap<Class<?>, Class<?>> implementations = new HashMap<>();
    HashMap<Class<?>, Class<?>> interfaces = new HashMap<>();

    public DependencyInjector(AbstractLogger logger) {
        this.logger = logger;
    }

    public final void register(Class<?> type, Object instance) {
        instances.put(type, instance);
    }

    /**
     * Both directions are recorded, so a request for either class can find a stored instance of
     * the other.
     */
    public final void bind(Class<?> cls, Class<?> implement) {
        implementations.put(cls, implement);
        interfaces.put(implement, cls);
    }

    public final <T> T create(Class<T> cls, Object[] params,
            boolean addInitializedToStored) {
        try {
            T cached = findExisting(cls);
            if (cached != null)
                return cached;

            T object;
            // The constructor is looked up by the exact runtime classes of params; an Integer
            // argument does not match an int or Number parameter, and that failure makes create
            // return null.
            if (params == null || params.length == 0) {
                Constructor<T> constructor = cls.getDeclaredConstructor();
                constructor.setAccessible(true);
                object = constructor.newInstance();
            } else {
                Constructor<T> constructor = cls.getDeclaredConstructor(Arrays.stream(params)
                        .map(Object::getClass).toArray(Class<?>[]::new));
                constructor.setAccessible(true);
                object = constructor.newInstance(params);
            }

            // Fields of every superclass below Object are collected, so injected fields of
            // abstract bases are filled too.
            ArrayList<Field> fields = new ArrayList<>();
            Class<?> tmp = cls;
            while (tmp != Object.class) {
                fields.addAll(Arrays.asList(tmp.getDeclaredFields()));
                tmp = tmp.getSuperclass();
            }

            for (Field field : fields) {
                if (!field.isAnnotationPresent(Inject.class))
                    continue;

                Inject injection = field.getAnnotation(Inject.class);
                // A name is the one constructor argument, e.g. of a logger.
                String[] args = injection.name().isEmpty() ? injection.args() : new String[]{injection.name()};

                try {
                    field.setAccessible(true);

                    Object o = findExisting(field.getType());
                    if (o != null)
                        field.set(object, o);
                    else {
                        // Store the object before creating its dependencies so they can reference it;
                        // one that is not to be stored is held only until its fields are set.
                        this.instances.put(cls, object);

                        // Dependencies are created with false, so they are not stored; each field
                        // whose type has no stored instance, or instance being created, gets a new
                        // object built with that field's args.
                        if (this.implementations.containsKey(
                                field.getType()))
                            field.set(object,
                                    create(this.implementations.get(
                                            field.getType()), args,
                                            false));
                        else
                            field.set(object,
                                    create(field.getType(), args, false));
                    }
                } catch (Exception e) {
                    // A failing field is reported and skipped; the remaining fields are still
                    // injected.
                    e.printStackTrace();
                    this.logger.log("e", e);
                }
            }

            // remove(key, value) takes the entry out only if the map still holds this very object.
            if (!addInitializedToStored)
                this.instances.remove(cls, object);

            // init runs after injection, so it can use the injected fields.
            if (object instanceof Initializable)
                ((Initializable) object).init();

            if (addInitializedToStored && !this.instances.containsKey(cls))
                this.instances.put(cls, object);
            return object;
        } catch (Exception e) {
            if (this.logger != null && !this.logger.isUninitialized())
                this.logger.log("e", e);
            else
                e.printStackTrace();
            // A calling create sets this null into the field.
            return null;
        }
    }

    @SuppressWarnings("unchecked")
    private <T> T findExisting(Class<T> clazz) {
        if (this.instances.containsKey(clazz))
            return (T) this.instances.get(clazz);
        else if (implementations.containsKey(clazz)) {
            Class<?> provider = implementations.get(clazz);
            if (this.instances.containsKey(provider))
                return (T) this.instances.get(provider);
        }
        if (interfaces.containsKey(clazz)) {
            Class<?> provider = interfaces.get(clazz);
            if (this.instances.containsKey(provider))
                return (T) this.instances.get(provider);
        }
        return null;
    }
}
