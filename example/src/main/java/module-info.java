/**
 * Needs the aop library, the service API, and ServiceLoader lookup of IFileDeleter.
 */
module org.evdevia.util.aop.example {
    requires org.evdevia.util.aop;
    requires org.evdevia.svc.api;

    uses org.evdevia.util.aop.IFileDeleter;
}
