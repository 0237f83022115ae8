package scanserver.dispatcher;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * The order in which the dispatcher's queue hands out the requests of several clients.
 */
class OperationPriorityQueueTest {

	private static OperationRequest request(String clientId, String id) {
		Operation<Object, Object, Object> op = new Operation<>(id, null, null);
		return new OperationRequest(op, clientId, null, OperationPriority.Normal, new OperationResult<>(op));
	}

	@Test
	void clientsWithEqualLoadTakeTurns() throws Exception {
		OperationPriorityQueue queue = new OperationPriorityQueue();
		queue.enqueue(request("a", "a1"));
		queue.enqueue(request("a", "a2"));
		queue.enqueue(request("b", "b1"));
		queue.enqueue(request("b", "b2"));

		assertEquals("a1", queue.dequeue().getOperation().getId());
		Thread.sleep(20);
		assertEquals("b1", queue.dequeue().getOperation().getId());
		// Both clients have one request in service and one queued; a was served longer ago.
		assertEquals("a2", queue.dequeue().getOperation().getId());
		assertEquals("b2", queue.dequeue().getOperation().getId());
		queue.close();
	}
}
