/*
 * Runs SafeList's single shared iterator through removals and insertions made during a pass, both
 * through the iterator and directly on the list, and checks that elements are neither skipped nor
 * visited twice, plus the errors for misuse.
 */
package se.rx.scenegl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.List;

import org.junit.Test;

/** SafeList's single shared iterator keeps its cursor right while the list changes under it. */
public class SafeListTest {

	private static SafeList<String> listOf(String... items) {
		SafeList<String> list = new SafeList<>();
		list.addAll(Arrays.asList(items));
		return list;
	}

	@Test
	public void removalsDuringAPassNeitherSkipNorRevisit() {
		SafeList<String> list = listOf("a", "b", "c", "d", "e");
		List<String> visited = new ArrayList<>();
		Iterator<String> it = list.iterator();
		while (it.hasNext()) {
			String item = it.next();
			visited.add(item);
			if (item.equals("b")) {
				it.remove(); // the current element
			}
			if (item.equals("c")) {
				list.remove("a"); // before the cursor: "d" must not be skipped
				list.remove("e"); // after the cursor: never visited
			}
		}
		// "e" is never visited because it was removed before the cursor reached it.
		assertEquals(Arrays.asList("a", "b", "c", "d"), visited);
		assertEquals(Arrays.asList("c", "d"), list);
	}

	@Test(timeout = 2000) // a cursor left behind an insertion loops forever
	public void insertionsDuringAPassVisitNewLaterElementsButNothingTwice() {
		SafeList<String> list = listOf("a", "b", "c");
		List<String> visited = new ArrayList<>();
		for (String item : list) {
			visited.add(item);
			if (item.equals("b")) {
				list.add(0, "front"); // before the cursor: "b" is not visited again
				list.add(list.indexOf("c"), "next"); // at the cursor: visited next
				list.add("end"); // appended: visited in this same pass
			}
		}
		// "front" went in behind the cursor, and "next" and "end" went in ahead of it, so only
		// those two join the pass.
		assertEquals(Arrays.asList("a", "b", "next", "c", "end"), visited);
		assertEquals(Arrays.asList("front", "a", "b", "next", "c", "end"), list);
	}

	@Test
	public void misuseOfTheSharedIteratorThrows() {
		SafeList<String> list = listOf("a", "b");
		Iterator<String> it = list.iterator();
		// remove before any next has no current element.
		assertThrows(IllegalStateException.class, it::remove);
		it.next();
		// The one iterator is still in a pass, so asking for another throws.
		assertThrows(ConcurrentModificationException.class, list::iterator);
		while (it.hasNext()) {
			it.next();
		}
		// Once hasNext has reported the end, a new pass may start, from the first element.
		assertEquals("a", list.iterator().next());
	}
}
