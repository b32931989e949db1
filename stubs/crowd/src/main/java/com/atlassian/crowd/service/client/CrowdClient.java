/*
 * Stand-in for the Crowd client library (no registry serves it): the calls an application makes to the directory server.
 */
package com.atlassian.crowd.service.client;

import java.util.List;

import com.atlassian.crowd.embedded.api.PasswordCredential;
import com.atlassian.crowd.embedded.api.SearchRestriction;
import com.atlassian.crowd.exception.ApplicationPermissionException;
import com.atlassian.crowd.exception.ExpiredCredentialException;
import com.atlassian.crowd.exception.InactiveAccountException;
import com.atlassian.crowd.exception.InvalidAuthenticationException;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.exception.UserNotFoundException;
import com.atlassian.crowd.model.group.Group;
import com.atlassian.crowd.model.user.User;

/**
 * Declares only some of the calls of Crowd's CrowdClient, which also has calls for creating
 * groups, listing memberships, user attributes and SSO session tokens.
 */
public interface CrowdClient
{
  User authenticateUser(String username, String password)
      throws UserNotFoundException, InactiveAccountException, ExpiredCredentialException,
      ApplicationPermissionException, InvalidAuthenticationException, OperationFailedException;

  User getUser(String name)
      throws UserNotFoundException, OperationFailedException, ApplicationPermissionException,
      InvalidAuthenticationException;

  List<User> searchUsers(SearchRestriction restriction, int startIndex, int maxResults)
      throws OperationFailedException, InvalidAuthenticationException, ApplicationPermissionException;

  List<String> searchUserNames(SearchRestriction restriction, int startIndex, int maxResults)
      throws OperationFailedException, InvalidAuthenticationException, ApplicationPermissionException;

  List<String> searchGroupNames(SearchRestriction restriction, int startIndex, int maxResults)
      throws OperationFailedException, InvalidAuthenticationException, ApplicationPermissionException;

  /**
   * Crowd's own getGroup also declares GroupNotFoundException for a name it does not know; this
   * declaration leaves that exception out.
   */
  Group getGroup(String name)
      throws OperationFailedException, InvalidAuthenticationException, ApplicationPermissionException;

  List<String> getNamesOfGroupsForNestedUser(String userName, int startIndex, int maxResults)
      throws UserNotFoundException, OperationFailedException, InvalidAuthenticationException,
      ApplicationPermissionException;

  void addUser(User user, PasswordCredential credential)
      throws ApplicationPermissionException, OperationFailedException, InvalidAuthenticationException;

  void updateUser(User user)
      throws UserNotFoundException, ApplicationPermissionException, OperationFailedException,
      InvalidAuthenticationException;

  void removeUser(String username)
      throws UserNotFoundException, ApplicationPermissionException, OperationFailedException,
      InvalidAuthenticationException;

  void updateUserCredential(String username, String password)
      throws UserNotFoundException, ApplicationPermissionException, OperationFailedException,
      InvalidAuthenticationException;

  /**
   * Crowd's own version also declares GroupNotFoundException; this one leaves it out.
   */
  void addUserToGroup(String username, String groupName)
      throws UserNotFoundException, ApplicationPermissionException, OperationFailedException,
      InvalidAuthenticationException;

  void removeUserFromGroup(String username, String groupName)
      throws UserNotFoundException, ApplicationPermissionException, OperationFailedException,
      InvalidAuthenticationException;

  /**
   * Checks that the server answers and takes the application's name and password.
   */
  void testConnection() throws OperationFailedException, InvalidAuthenticationException, ApplicationPermissionException;
}
