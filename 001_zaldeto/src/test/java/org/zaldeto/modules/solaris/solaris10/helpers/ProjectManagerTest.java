/*
 * Tests ProjectManager against a freshly copied Solaris root. Each test changes projects either
 * through the manager or by editing a project file with a shell command. It then checks the file
 * text, the change lists from checkZoneProjectsModification and the event names that one listener
 * collected. The listener is registered once for the class. Each test therefore clears EVENTS
 * after its first change check, because that check reports the zone's existing projects as added.
 */
package org.zaldeto.modules.solaris.solaris10.helpers;

import static org.junit.Assert.*;

import java.util.*;

import org.junit.*;
import org.zaldeto.SolarisStandIn;
import org.zaldeto.agent.exception.JimsManagementException;
import org.zaldeto.model.solaris.solaris10.ProjectInfo;
import org.zaldeto.model.solaris.solaris10.ZoneInfo;

/** Project files read and written by ProjectManager, the projects it knows per zone and its project events. */
public class ProjectManagerTest {

    /**
     * Project events in arrival order, each as "<event class> <project name>". The list is static,
     * so the listener added once in listen() fills the same list for every test.
     */
    private static final List<String> EVENTS = new ArrayList<>();

    private static ProjectManager pm;

    @BeforeClass
    public static void listen() throws Exception {
        pm = ProjectManager.getInstance();
        // Added once per class rather than per test, so a single listener feeds EVENTS.
        pm.addProjectListener(e -> EVENTS.add(e.getClass().getSimpleName() + " " + e.getProject().getName()));
    }

    @Before
    public void root() throws Exception {
        // Each test starts from the copied state again, so project files edited by one test don't
        // reach the next.
        SolarisStandIn.freshRoot();
    }

    /**
     * Builds a zone1 project with an empty fifth argument. That argument becomes the empty field
     * before the controls in the written line, e.g. db:101:Database:root::project.cpu-shares=….
     */
    private static ProjectInfo p(int id, String name, String comment, String users, String... rctls) {
        return new ProjectInfo(id, name, comment, users, "", rctls, "zone1");
    }

    private static String ids(Collection<ProjectInfo> projects) {
        // Renders the projects as [name:id, ...] in collection order, so the expected strings also
        // fix the order.
        return projects.stream().map(p -> p.getName() + ":" + p.getId()).toList().toString();
    }

    /**
     * Joins the added, updated and removed lists. "[][][]" means the manager's view already
     * matches the zone's project file.
     */
    private static String changes(ZoneInfo zone) throws Exception {
        var m = pm.checkZoneProjectsModification(zone);
        return ids(m.getAdded()) + ids(m.getUpdated()) + ids(m.getRemoved());
    }

    @Test
    public void createModifyRemove() throws Exception {
        ZoneInfo zone1 = ZoneManager.getInstance().getZoneInfo("zone1");
        // The first check of zone1 reports its existing projects as added. Its result is dropped
        // and EVENTS cleared, so only this test's own changes are counted.
        changes(zone1);
        EVENTS.clear();
        assertEquals(p(100, "web", "Web server", ""), pm.getProjectInfo("web", "zone1"));
        ProjectInfo db = p(101, "db", "Database", "root", "project.cpu-shares=(privileged,10,none)");
        assertEquals(db, pm.createProject(db));
        String file = "cat $SOLARIS_ROOT/zones/zone1/root/etc/project";
        assertTrue(SolarisStandIn.sh(file).endsWith("\ndb:101:Database:root::project.cpu-shares=(privileged,10,none)\n"));
        // Refused: an existing name with a new id, an id already in use under a new name, and an
        // empty name.
        for (ProjectInfo bad : new ProjectInfo[] { p(102, "db", "", ""), p(100, "db2", "", ""), p(103, "", "", "") })
            assertThrows(JimsManagementException.class, () -> pm.createProject(bad));
        pm.modifyProject(p(101, "db", "Changed", ""));
        // Modifying rewrites the whole line. Clearing users and controls leaves empty trailing
        // fields: db:101:Changed:::.
        assertTrue(SolarisStandIn.sh(file).endsWith("\ndb:101:Changed:::\n"));
        assertEquals("[][][]", changes(zone1));
        pm.removeProject(db);
        assertFalse(SolarisStandIn.sh(file).contains("db:"));
        // The modification sends no event; only the add and the remove appear.
        assertEquals("[ProjectAddedEvent db, ProjectRemovedEvent db]", EVENTS.toString());
        assertEquals("[][][]", changes(zone1));
    }

    @Test
    public void checkFindsHandEdits() throws Exception {
        ZoneInfo global = ZoneManager.getInstance().getZoneInfo("global");
        // global's file starts with five projects, and this first check reports all of them as
        // added.
        assertEquals("[system:0, user.root:1, noproject:2, default:3, group.staff:10][][]", changes(global));
        EVENTS.clear();
        // Deletes noproject, gives default the comment Default, and appends batch with id 200 and
        // empty fields.
        SolarisStandIn.sh("cd $SOLARIS_ROOT/etc && sed -i -e /^noproject:/d -e s/^default:3:/default:3:Default/ project"
                + " && echo batch:200:::: >> project");
        // Each edit lands in one list: batch is added, default updated and noproject removed. The
        // update sends no event.
        assertEquals("[batch:200][default:3][noproject:2]", changes(global));
        assertEquals("[ProjectAddedEvent batch, ProjectRemovedEvent noproject]", EVENTS.toString());
        assertEquals("Default", pm.getProjectInfo("default", "global").getComment());
    }
}
