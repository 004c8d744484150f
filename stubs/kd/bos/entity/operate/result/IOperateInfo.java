/*
 * Stand-in for the host platform (kd.bos.*): one message of an operation's result.
 */
package kd.bos.entity.operate.result;

public interface IOperateInfo {

	Object getPkValue();

	String getMessage();

	String getLevel();
}
