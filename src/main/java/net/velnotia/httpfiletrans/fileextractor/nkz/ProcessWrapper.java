/*
 * A mutable holder that lets the shell worker's helper thread and calling thread share the running
 * Process.
 */
package net.velnotia.httpfiletrans.fileextractor.nkz;

class ProcessWrapper {
	Process process;
}
