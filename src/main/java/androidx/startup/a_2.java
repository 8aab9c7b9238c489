/*
 * Discovers Initializer classes named in the app's InitializationProvider manifest metadata and
 * runs each one once, with its dependencies first, caching what each create() returns. d() builds
 * the shared instance from the application context. a() reads the provider's metadata under a
 * "Startup" trace section and hands it to b(), which first collects the matching classes into set
 * b and then calls c() for each one. c() recurses through dependencies(), using the initializing
 * set to detect cycles and map a to skip work already done. e() reports whether a class was named
 * in the metadata.
 */
package androidx.startup;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import androidx.tracing.Trace;

/** 
 * 应用启动初始化，用于管理应用的多个初始化器
 */
public final class a_2 {
    /**
     * Volatile, so a thread that sees a non-null value in the unlocked check of d() also sees a
     * fully constructed instance.
     */
    private static volatile a_2 d;

    // 保证 d 变量只被初始化一次
    private static final Object e = new Object();

    /**
     * Filled by b() before any create() runs, so e() can already see every discovered class while
     * initializers are running; as a set, a class listed twice is stored once.
     */
    final Set<Class<? extends Initializer<?>>> b;


    final Context c;
    /**
     * Maps each finished Initializer class to its create() result; the code tests presence with
     * containsKey, so a null result still marks the class as done.
     */
    final Map<Class<?>, Object> a;

    a_2(Context context) {
        // Keeps the application context rather than the caller's context, because the singleton
        // outlives any single component.
        this.c = context.getApplicationContext();
        this.b = new HashSet<>();
        this.a = new HashMap<>();
    }

    // 初始化 初始化器
    private <T> T c(Class<? extends Initializer<?>> component, Set<Class<?>> initializing) {
        boolean isTracingEnabled = Trace.isEnabled();
        try {

            // 开启 Systrace Tracing
            if (isTracingEnabled) {
                // 使用 Class 名称作为 Tracing 名称
                Trace.beginSection(component.getSimpleName());
            }
            // 如果当前已经在初始化递归链上，说明出现循环依赖，抛出异常，避免死循环
            if (initializing.contains(component)) {
                // Example: if A depends on B and B depends on A, c(A) adds A, c(B) adds B, and B's
                // dependency A is not yet in map a but is in initializing, so this throws.
                String message = String.format("Cannot initialize %s. Cycle detected.", component.getName());
                throw new IllegalStateException(message);
            }

            Object result;
            // 当前 Initializer 还未初始化
            if (!a.containsKey(component)) {
                // initializing 只用于检测循环依赖避免递归死循环，而并非用于判断初始化是否完成
                // 一个 Initializer 初始结束以后，会从 这个集合中 移除，并将自己添加到已初始化的集合中

                // 加入临时集合
                // 将当前 Initializer 标记为正在初始化，存入临时集合 initializing
                initializing.add(component);
                // Any Throwable, including a StartupException from a nested call, is wrapped again
                // at the catch, so a failing dependency arrives nested once per recursion level.
                try {
                    // Needs a no-argument constructor; a reflection failure here is also wrapped
                    // as a StartupException.
                    Initializer<?> initializer = (Initializer<?>) component.getDeclaredConstructor().newInstance();
                    // 查找并提取对当前 Initializer 的依赖列表
                    List<Class<? extends Initializer<?>>> dependencies = initializer.dependencies();

                    // 初始化依赖
                    if (!dependencies.isEmpty()) {
                        // Dependencies are created depth-first in list order before this create();
                        // the recursive result is dropped because it is read back later from map
                        // a.
                        for (Class<? extends Initializer<?>> dependency : dependencies) {
                            // 如果这个依赖项还没有初始化过
                            if (!a.containsKey(dependency)) {
                                // 递归调用自己来初始化依赖项

                                c(dependency, initializing);
                            }
                        }
                    }

                    // 真正执行当前 Initializer 的 create()
                    result = initializer.create(c);
                    // 将当前 Initializer 从临时集合 initializing 移除
                    initializing.remove(component);
                    // 初始化完成，将自己添加到已初始化的集合中
                    a.put(component, result);
                } catch (Throwable throwable) {
                    throw new StartupException(throwable);
                }
            } else {
                // 当前 Initializer 已经初始化，直接从集合中取出，避免重复的执行初始化逻辑
                result = a.get(component);
            }
            // Unchecked cast: a caller's T that does not match the create() result type fails only
            // where the value is used.
            return (T) result;
        } finally {
            Trace.endSection();
        }
    }


    // 单例初始化
    public static a_2 d(Context context) {
        // 双重检查加锁实现单例
        if (d == null) {
            synchronized (e) {
                if (d == null) {
                    // Only the first caller's context is used; later calls to d() ignore their
                    // argument.
                    d = new a_2(context);
                }
            }
        }
        return d;
    }

    // 发现清单文件内容，这里核心的实现方法是调用 b() 发现并初始化
    void a() {
        try {
            Trace.beginSection("Startup");
            // 组装应用包名 Component
            ComponentName provider = new ComponentName(c.getPackageName(), InitializationProvider.class.getName());

            // 根据Component获取ProviderInfo，即获得InitializationProvider，
            // 主要目的是组装参数然后查找加载注册的Initializer
            Bundle metadata = c.getPackageManager().getProviderInfo(provider, PackageManager.GET_META_DATA).metaData;
            // metaData can be null when the provider declares no meta-data, and b() then does
            // nothing.
            b(metadata);
        } catch (PackageManager.NameNotFoundException exception) {
            // Thrown when the InitializationProvider is not registered under this package name.
            throw new StartupException(exception);
        } finally {
            Trace.endSection();
        }
    }

    /**
     * Runs in two passes, collecting every class first and initializing afterwards, so set b is
     * complete before any create() call.
     */
    void b(Bundle metadata) {
        // 解析 metadata 中注册的 Initializer
        String startup = c.getString(R.string.androidx_startup);
        if (metadata != null) {
            // One initializing set is shared across all top-level calls; each component leaves it
            // when its create() finishes.
            Set<Class<?>> initializing = new HashSet<>();
            Set<String> keys = metadata.keySet();
            // Neither the key order here nor the HashSet order of b is specified, so only
            // dependency order is enforced between initializers.
            for (String key : keys) {
                // Only keys whose string value equals the startup string resource are loaded;
                // other entries are ignored.
                String value = metadata.getString(key, null);
                if (startup.equals(value)) {
                    Class<?> clazz = null;
                    try {
                        clazz = Class.forName(key);
                        // Named classes that are not Initializer are skipped silently;
                        // unknown class names throw.
                        if (Initializer.class.isAssignableFrom(clazz)) {
                            Class<? extends Initializer<?>> component = (Class<? extends Initializer<?>>) clazz;
                            b.add(component);
                        }
                    } catch (ClassNotFoundException exception) {
                        throw new StartupException(exception);
                    }

                }
            }

            // 循环遍历应用 Manifest 中注册 InitializationProvider 中 Metadata，进行 c()
            // 找到所有配置的 Initializer，逐个进行初始化
            for (Class<? extends Initializer<?>> component : b) {
                // A component that was already created as a dependency of an earlier one is
                // returned from map a without running again.
                c(component, initializing);
            }
        }
    }

    /**
     * Returns true only for classes found in the metadata; a class initialized only as a
     * dependency is not in b and gives false.
     */
    public boolean e(Class<? extends Initializer<?>> component) {
        return b.contains(component);
    }
}
