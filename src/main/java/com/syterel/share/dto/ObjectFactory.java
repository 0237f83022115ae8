/*
 * Provides one factory method per ShareLink type, from the root ShareLink down to the leaf types
 * nested under SharingLinkInfo, LastModifiedBy and CreatedBy. The @XmlRegistry annotation marks
 * the class as a JAXB object factory, so JAXB can find its create methods when building a context
 * for this package. Every method calls the no-argument constructor and returns the new object;
 * nothing is cached, so each call yields a distinct instance. Method names spell out the nesting
 * path; for example, createShareLinkSharingLinkInfoCreatedByUserId returns
 * ShareLink.SharingLinkInfo.CreatedBy.UserId.
 */
package com.syterel.share.dto;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * JAXB recognises an object factory by this annotation, so removing it stops these methods from
 * being treated as the package's registry.
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Root of the tree; this method sets nothing on the instance beyond what its constructor does,
     * so nested parts must be created and attached separately.
     */
    public ShareLink createShareLink() {
        return new ShareLink();
    }

    /**
     * The nested types are static member classes, which is why new can create them here without an
     * enclosing ShareLink instance.
     */
    public ShareLink.SharingLinkInfo createShareLinkSharingLinkInfo() {
        return new ShareLink.SharingLinkInfo();
    }

    /**
     * LastModifiedBy and CreatedBy each have their own leaf types further down. The two sets
     * mirror each other member for member but are distinct classes, so one cannot stand in for the
     * other.
     */
    public ShareLink.SharingLinkInfo.LastModifiedBy createShareLinkSharingLinkInfoLastModifiedBy() {
        return new ShareLink.SharingLinkInfo.LastModifiedBy();
    }

    public ShareLink.SharingLinkInfo.CreatedBy createShareLinkSharingLinkInfoCreatedBy() {
        return new ShareLink.SharingLinkInfo.CreatedBy();
    }

    /**
     * From here down to TrackLinkUsers, each method creates one direct child of SharingLinkInfo. A
     * new child type under SharingLinkInfo needs a matching method here to keep the factory
     * complete.
     */
    public ShareLink.SharingLinkInfo.AllowsAnonymousAccess createShareLinkSharingLinkInfoAllowsAnonymousAccess() {
        return new ShareLink.SharingLinkInfo.AllowsAnonymousAccess();
    }

    public ShareLink.SharingLinkInfo.ApplicationId createShareLinkSharingLinkInfoApplicationId() {
        return new ShareLink.SharingLinkInfo.ApplicationId();
    }

    public ShareLink.SharingLinkInfo.BlocksDownload createShareLinkSharingLinkInfoBlocksDownload(){
        return new ShareLink.SharingLinkInfo.BlocksDownload();
    }

    public ShareLink.SharingLinkInfo.Description createShareLinkSharingLinkInfoDescription(){
        return new ShareLink.SharingLinkInfo.Description();
    }

    public ShareLink.SharingLinkInfo.Embeddable createShareLinkSharingLinkInfoEmbeddable(){
        return new ShareLink.SharingLinkInfo.Embeddable();
    }

    public ShareLink.SharingLinkInfo.HasExternalGuestInvitees createShareLinkSharingLinkInfoHasExternalGuestInvitees(){
        return new ShareLink.SharingLinkInfo.HasExternalGuestInvitees();
    }

    public ShareLink.SharingLinkInfo.Invitations createShareLinkSharingLinkInfoInvitations(){
        return new ShareLink.SharingLinkInfo.Invitations();
    }

    public ShareLink.SharingLinkInfo.IsActive createShareLinkSharingLinkInfoIsActive(){
        return new ShareLink.SharingLinkInfo.IsActive();
    }

    public ShareLink.SharingLinkInfo.IsAddressBarLink createShareLinkSharingLinkInfoIsAddressBarLink(){
        return new ShareLink.SharingLinkInfo.IsAddressBarLink();
    }

    public ShareLink.SharingLinkInfo.IsCreateOnlyLink createShareLinkSharingLinkInfoIsCreateOnlyLink() {
        return new ShareLink.SharingLinkInfo.IsCreateOnlyLink();
    }

    public ShareLink.SharingLinkInfo.IsDefault createShareLinkSharingLinkInfoIsDefault() {
        return new ShareLink.SharingLinkInfo.IsDefault();
    }

    public ShareLink.SharingLinkInfo.IsEditLink createShareLinkSharingLinkInfoIsEditLink() {
        return new ShareLink.SharingLinkInfo.IsEditLink();
    }

    public ShareLink.SharingLinkInfo.IsEphemeral createShareLinkSharingLinkInfoIsEphemeral() {
        return new ShareLink.SharingLinkInfo.IsEphemeral();
    }

    public ShareLink.SharingLinkInfo.IsFormsLink createShareLinkSharingLinkInfoIsFormsLink() {
        return new ShareLink.SharingLinkInfo.IsFormsLink();
    }

    public ShareLink.SharingLinkInfo.IsManageListLink createShareLinkSharingLinkInfoIsManageListLink() {
        return new ShareLink.SharingLinkInfo.IsManageListLink();
    }

    public ShareLink.SharingLinkInfo.IsReviewLink createShareLinkSharingLinkInfoIsReviewLink() {
        return new ShareLink.SharingLinkInfo.IsReviewLink();
    }

    public ShareLink.SharingLinkInfo.IsUnhealthy createShareLinkSharingLinkInfoIsUnhealthy() {
        return new ShareLink.SharingLinkInfo.IsUnhealthy();
    }

    public ShareLink.SharingLinkInfo.LimitUseToApplication createShareLinkSharingLinkInfoLimitUseToApplication() {
        return new ShareLink.SharingLinkInfo.LimitUseToApplication();
    }

    /**
     * The name pattern stays fixed: the type's simple name follows the
     * createShareLinkSharingLinkInfo prefix, so LinkKind yields
     * createShareLinkSharingLinkInfoLinkKind.
     */
    public ShareLink.SharingLinkInfo.LinkKind createShareLinkSharingLinkInfoLinkKind() {
        return new ShareLink.SharingLinkInfo.LinkKind();
    }

    public ShareLink.SharingLinkInfo.MeetingId createShareLinkSharingLinkInfoMeetingId() {
        return new ShareLink.SharingLinkInfo.MeetingId();
    }

    public ShareLink.SharingLinkInfo.PasswordLastModifiedBy createShareLinkSharingLinkInfoPasswordLastModifiedBy() {
        return new ShareLink.SharingLinkInfo.PasswordLastModifiedBy();
    }

    public ShareLink.SharingLinkInfo.RedeemedUsers createShareLinkSharingLinkInfoRedeemedUsers() {
        return new ShareLink.SharingLinkInfo.RedeemedUsers();
    }

    public ShareLink.SharingLinkInfo.RequiresPassword createShareLinkSharingLinkInfoRequiresPassword() {
        return new ShareLink.SharingLinkInfo.RequiresPassword();
    }

    public ShareLink.SharingLinkInfo.RestrictedShareMembership createShareLinkSharingLinkInfoRestrictedShareMembership() {
        return new ShareLink.SharingLinkInfo.RestrictedShareMembership();
    }

    public ShareLink.SharingLinkInfo.RestrictToExistingRelationships createShareLinkSharingLinkInfoRestrictToExistingRelationships() {
        return new ShareLink.SharingLinkInfo.RestrictToExistingRelationships();
    }

    public ShareLink.SharingLinkInfo.Scope createShareLinkSharingLinkInfoScope(){
        return new ShareLink.SharingLinkInfo.Scope();
    }

    public ShareLink.SharingLinkInfo.ShareId createShareLinkSharingLinkInfoShareId() {
        return new ShareLink.SharingLinkInfo.ShareId();
    }

    public ShareLink.SharingLinkInfo.SharingLinkStatus createShareLinkSharingLinkInfoSharingLinkStatus() {
        return new ShareLink.SharingLinkInfo.SharingLinkStatus();
    }

    public ShareLink.SharingLinkInfo.TrackLinkUsers createShareLinkSharingLinkInfoTrackLinkUsers() {
        return new ShareLink.SharingLinkInfo.TrackLinkUsers();
    }

    /**
     * Children of LastModifiedBy carry LastModifiedBy in their names after SharingLinkInfo. This
     * keeps them apart from the CreatedBy methods below, which create same-named but different
     * classes such as Id and Expiration.
     */
    public ShareLink.SharingLinkInfo.LastModifiedBy.DirectoryObjectId createShareLinkSharingLinkInfoLastModifiedByDirectoryObjectId() {
        return new ShareLink.SharingLinkInfo.LastModifiedBy.DirectoryObjectId();
    }

    public ShareLink.SharingLinkInfo.LastModifiedBy.Expiration createShareLinkSharingLinkInfoLastModifiedByExpiration() {
        return new ShareLink.SharingLinkInfo.LastModifiedBy.Expiration();
    }

    public ShareLink.SharingLinkInfo.LastModifiedBy.Id createShareLinkSharingLinkInfoLastModifiedById() {
        return new ShareLink.SharingLinkInfo.LastModifiedBy.Id();
    }

    public ShareLink.SharingLinkInfo.LastModifiedBy.IsActive createShareLinkSharingLinkInfoLastModifiedByIsActive() {
        return new ShareLink.SharingLinkInfo.LastModifiedBy.IsActive();
    }

    public ShareLink.SharingLinkInfo.LastModifiedBy.IsExternal createShareLinkSharingLinkInfoLastModifiedByIsExternal() {
        return new ShareLink.SharingLinkInfo.LastModifiedBy.IsExternal();
    }

    public ShareLink.SharingLinkInfo.LastModifiedBy.JobTitle createShareLinkSharingLinkInfoLastModifiedByJobTitle() {
        return new ShareLink.SharingLinkInfo.LastModifiedBy.JobTitle();
    }

    public ShareLink.SharingLinkInfo.LastModifiedBy.PrincipalType createShareLinkSharingLinkInfoLastModifiedByPrincipalType() {
        return new ShareLink.SharingLinkInfo.LastModifiedBy.PrincipalType();
    }

    public ShareLink.SharingLinkInfo.LastModifiedBy.UserId createShareLinkSharingLinkInfoLastModifiedByUserId() {
        return new ShareLink.SharingLinkInfo.LastModifiedBy.UserId();
    }

    /**
     * CreatedBy counterparts of the LastModifiedBy block, listed in the same order from
     * DirectoryObjectId through UserId.
     */
    public ShareLink.SharingLinkInfo.CreatedBy.DirectoryObjectId createShareLinkSharingLinkInfoCreatedByDirectoryObjectId() {
        return new ShareLink.SharingLinkInfo.CreatedBy.DirectoryObjectId();
    }

    public ShareLink.SharingLinkInfo.CreatedBy.Expiration createShareLinkSharingLinkInfoCreatedByExpiration() {
        return new ShareLink.SharingLinkInfo.CreatedBy.Expiration();
    }

    public ShareLink.SharingLinkInfo.CreatedBy.Id createShareLinkSharingLinkInfoCreatedById() {
        return new ShareLink.SharingLinkInfo.CreatedBy.Id();
    }

    public ShareLink.SharingLinkInfo.CreatedBy.IsActive createShareLinkSharingLinkInfoCreatedByIsActive() {
        return new ShareLink.SharingLinkInfo.CreatedBy.IsActive();
    }

    public ShareLink.SharingLinkInfo.CreatedBy.IsExternal createShareLinkSharingLinkInfoCreatedByIsExternal() {
        return new ShareLink.SharingLinkInfo.CreatedBy.IsExternal();
    }

    public ShareLink.SharingLinkInfo.CreatedBy.JobTitle createShareLinkSharingLinkInfoCreatedByJobTitle() {
        return new ShareLink.SharingLinkInfo.CreatedBy.JobTitle();
    }

    public ShareLink.SharingLinkInfo.CreatedBy.PrincipalType createShareLinkSharingLinkInfoCreatedByPrincipalType() {
        return new ShareLink.SharingLinkInfo.CreatedBy.PrincipalType();
    }

    /**
     * Like the rest, returns a new instance on every call, so callers that build two CreatedBy
     * entries get separate UserId objects.
     */
    public ShareLink.SharingLinkInfo.CreatedBy.UserId createShareLinkSharingLinkInfoCreatedByUserId() {
        return new ShareLink.SharingLinkInfo.CreatedBy.UserId();
    }

}
