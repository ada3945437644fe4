/**
 * Declares the module's dependencies and exported packages, and registers AopUtilComponent as a
 * Component service and FileDeleterImpl as the IFileDeleter service for ServiceLoader lookup.
 */
module org.evdevia.util.aop {
    requires java.rmi;
    // Transitive, so modules requiring this one can read these packages without declaring them.
    requires transitive java.sql;
    requires java.xml;

    requires transitive org.aopalliance;

    requires org.evdevia.svc.api;
    requires org.slf4j;

    exports org.evdevia.util.aop.autoclose;
    exports org.evdevia.util.aop.jdbc;
    exports org.evdevia.util.aop.lock;
    exports org.evdevia.util.aop.i18n.impl;
    exports org.evdevia.util.aop.impl;
    exports org.evdevia.util.aop.generic;
    exports org.evdevia.util.aop.i18n;
    exports org.evdevia.util.aop.servlet;
    exports org.evdevia.util.aop;

    provides org.evdevia.svc.api.Component with org.evdevia.util.aop.impl.AopUtilComponent;

    provides org.evdevia.util.aop.IFileDeleter with org.evdevia.util.aop.impl.FileDeleterImpl;
}
