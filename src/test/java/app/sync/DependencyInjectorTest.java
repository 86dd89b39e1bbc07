/*
 * Checks that the injector can build a cycle, First needing Second and Second needing First: the
 * Second it injects points back to the very First being created, while each create call still
 * builds a new First.
 */
package app.sync;

import de.ixvirex.rpdb.shared.inject.Inject;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;

class DependencyInjectorTest {

    static class First {
        @Inject
        Second second;
    }

    static class Second {
        @Inject
        First first;
    }

    @Test
    void dependenciesThatNeedEachOtherGetEachOther() {
        DependencyInjector injector = new DependencyInjector(new ConsoleLogger("InjectionFactory"));
        First first = injector.create(First.class, null, false);
        assertSame(first, first.second.first);
        assertNotSame(first, injector.create(First.class, null, false));
    }
}
