package am.lib.common.api.base;

/**
 * 公共接口类的基类
 */
public abstract class ApiBase
{
}
