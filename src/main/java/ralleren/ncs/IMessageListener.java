/*
 * Declares the single callback that receives soft-meter exception messages as text.
 */
package ralleren.ncs;

/**
 * Receives the exception messages of the soft-meter. Listeners are registered in
 * AVL_Service.msg_listeners by whoever wants them.
 */
public interface IMessageListener {
	void exception(String message);
}
