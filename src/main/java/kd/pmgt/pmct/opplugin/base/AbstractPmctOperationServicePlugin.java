package kd.pmgt.pmct.opplugin.base;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;

/**
 * <p>
 * 项目合同模块操作插件基类
 * </p>
 */
public abstract class AbstractPmctOperationServicePlugin extends AbstractOperationServicePlugIn {
}
